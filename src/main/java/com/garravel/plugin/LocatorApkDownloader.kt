package com.garravel.plugin

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object LocatorApkDownloader {
    /** Folder of the cache that the file provider's paths share with the installer. */
    private const val FOLDER = "locator_plugin"

    /** Downloads the locator APK into the cache; throws on an answer other than 2xx or an I/O error. */
    fun downloadLatest(cacheDir: File, downloadUrl: String): File {
        val connection = URL(downloadUrl).openConnection() as HttpURLConnection
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code from $downloadUrl")
            val apkFile = File(File(cacheDir, FOLDER).apply { mkdirs() }, "locator.apk")
            connection.inputStream.use { input -> apkFile.outputStream().use { input.copyTo(it) } }
            return apkFile
        } finally {
            connection.disconnect()
        }
    }
}
