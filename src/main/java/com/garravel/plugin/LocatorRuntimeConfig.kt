package com.garravel.plugin

/**
 * The locator app that operations need: which package, which version at least, and where its APK is.
 */
data class LocatorRuntimeConfig(
    val locatorPackageName: String,
    val locatorVersionName: String,
    val locatorVersionCode: Int,
    val locatorDownloadUrl: String,
) {
    fun summary(): String =
        "package=$locatorPackageName version=$locatorVersionName/$locatorVersionCode url=$locatorDownloadUrl"
}
