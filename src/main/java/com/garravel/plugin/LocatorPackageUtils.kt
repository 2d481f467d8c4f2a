/*
 * Answers whether the locator app named in LocatorRuntimeConfig is installed at its minimum
 * version. A missing package becomes null rather than an exception, and the polling wait repeats
 * that same lookup for an install that lands late.
 */
package com.garravel.plugin

import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import androidx.core.content.pm.PackageInfoCompat

object LocatorPackageUtils {
    /** The installed package, or null when it is absent. */
    fun getLocatorPackageInfo(packageManager: PackageManager, packageName: String): PackageInfo? =
        try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    /**
     * PackageInfoCompat gives a Long on every API level, including the major part of the version
     * code where Android has one.
     */
    fun getVersionCode(packageInfo: PackageInfo): Long = PackageInfoCompat.getLongVersionCode(packageInfo)

    fun isLatestLocatorInstalled(packageManager: PackageManager, runtimeConfig: LocatorRuntimeConfig): Boolean {
        val packageInfo = getLocatorPackageInfo(packageManager, runtimeConfig.locatorPackageName) ?: return false
        // Example: with a required code of 20, installed 20 gives true and installed 10 gives
        // false.
        return getVersionCode(packageInfo) >= runtimeConfig.locatorVersionCode
    }

    /** Looks for the package [retries] times, [delayMs] apart, since an install can land late. */
    fun awaitPackageInfo(packageManager: PackageManager, packageName: String, retries: Int, delayMs: Long): PackageInfo? {
        repeat(retries) { attempt ->
            getLocatorPackageInfo(packageManager, packageName)?.let { return it }
            // There is no sleep after the last try, so 3 retries sleep twice; 0 or fewer retries
            // return null without looking.
            if (attempt < retries - 1) Thread.sleep(delayMs)
        }
        return null
    }
}
