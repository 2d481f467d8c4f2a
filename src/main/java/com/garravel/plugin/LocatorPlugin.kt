/*
 * Connects a Flutter method channel to a separate locator app on the device, making sure that app
 * is installed at a required version before it forwards an operation to it. A call arrives in
 * onMethodCall and is held as the single pending call. If the locator app is missing or outdated,
 * a confirm dialog leads to an optional unknown-sources settings screen, a background APK
 * download, the system installer and a package check. The locator app's activity is then started
 * with the call's method and payload. Each of these Android screens reports back through
 * onActivityResult, and the reply for the pending call is built from their results.
 */
package com.garravel.plugin

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import org.json.JSONObject

/**
 * Serves as channel handler, engine and activity lifecycle observer, and activity-result listener.
 * The activity-result role is how every external screen it opens hands control back into the flow.
 */
class LocatorPlugin :
    FlutterPlugin,
    MethodCallHandler,
    ActivityAware,
    PluginRegistry.ActivityResultListener {

    /**
     * One accepted channel call that has not been answered yet. The method name and the raw JSON
     * payload are passed unchanged to the locator app, and result is answered once when the flow
     * ends.
     */
    private data class PendingCall(
        val method: String,
        val payload: String,
        val result: Result,
    )

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Set in onAttachedToActivity and cleared on detach. Nearly every step rereads it and ends the
     * pending call with NO_ACTIVITY when it is null.
     */
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Non-null from acceptance until finishPendingWithResponse clears it. While set, new calls are
     * rejected as busy and activity results are claimed by this plugin.
     */
    private var pendingCall: PendingCall? = null
    /**
     * Kept across calls. It is set by a successful auth or by a valid authConfig inside an
     * operation payload, so later operations can omit the config.
     */
    private var locatorRuntimeConfig: LocatorRuntimeConfig? = null

    /**
     * Registers this object as the handler on the plugin's named channel. Dart code must use the
     * same channel name.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        logD("onAttachedToEngine channel=$CHANNEL_NAME")
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    /**
     * The checks run in a fixed order: unknown method, then busy, then non-string arguments, then
     * no activity. These four rejections use result.error, while every later failure is sent
     * through result.success as a map with success=false.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        logD("onMethodCall method=${call.method}")
        if (!SUPPORTED_METHODS.contains(call.method)) {
            logD("method not implemented: ${call.method}")
            result.notImplemented()
            return
        }
        // Only one flow may run at a time, because the request codes and pendingCall carry no
        // per-call identity.
        if (pendingCall != null) {
            logD("reject method=${call.method}, reason=$CODE_BUSY pending=${pendingCall?.method}")
            result.error(CODE_BUSY, "Another location call is already running", null)
            return
        }

        // The payload must be a JSON string. A Dart map or a null argument fails the cast and is
        // rejected here.
        val payload = call.arguments as? String
        if (payload == null) {
            logD("reject method=${call.method}, reason=$CODE_INVALID_ARGUMENT")
            result.error(CODE_INVALID_ARGUMENT, "Expected JSON string payload", null)
            return
        }

        val hostActivity = activity
        if (hostActivity == null) {
            logD("reject method=${call.method}, reason=no_activity")
            result.error(CODE_NO_ACTIVITY, "Locator plugin requires a foreground activity", null)
            return
        }

        logD("accept method=${call.method}, payloadLength=${payload.length}")
        // Stored before dispatch, because the handlers and the later activity results read the
        // method, payload and result from pendingCall rather than from parameters.
        pendingCall = PendingCall(call.method, payload, result)
        when (call.method) {
            METHOD_AUTH -> handleAuth(hostActivity, payload)
            else -> handleOperationAfterAuth()
        }
    }

    /**
     * An auth call needs a complete config. If it has one, it goes through the same install check
     * as operations, and on success it launches the locator app with method "auth".
     */
    private fun handleAuth(hostActivity: Activity, payload: String) {
        val runtimeConfig = parseLocatorRuntimeConfig(payload)
        if (runtimeConfig == null) {
            logD("auth config parse failed")
            finishPendingWithError(
                "Auth payload missing valid locator config",
                CODE_INVALID_LOCATOR_CONFIG
            )
            return
        }
        // Saved before the install check, so the config stays available to later calls even if the
        // install flow fails or the user leaves it.
        locatorRuntimeConfig = runtimeConfig
        logD("auth config parsed: ${runtimeConfig.summary()}")
        ensureLocatorReadyThenProceed(hostActivity, runtimeConfig)
    }

    /**
     * Reads the payload from pendingCall. A valid authConfig in that payload replaces the stored
     * config. An absent or invalid one silently keeps whatever config an earlier call left.
     */
    private fun handleOperationAfterAuth() {
        val payload = pendingCall?.payload ?: return
        val combinedPayload = parseCombinedOperationPayload(payload)
        val payloadRuntimeConfig = combinedPayload?.runtimeConfig
        if (payloadRuntimeConfig != null) {
            locatorRuntimeConfig = payloadRuntimeConfig
            logD("operation runtime config parsed from combined payload: ${payloadRuntimeConfig.summary()}")
        }

        val runtimeConfig = locatorRuntimeConfig
        if (runtimeConfig == null) {
            logD("operation rejected: runtime config missing")
            finishPendingWithError(
                "Missing locator config, call auth first or provide authConfig in operation payload",
                CODE_MISSING_LOCATOR_CONFIG
            )
            return
        }
        logD("operation after auth using config=${runtimeConfig.summary()}")
        val hostActivity = activity
        if (hostActivity == null) {
            finishPendingWithError("No host activity", CODE_NO_ACTIVITY)
            return
        }
        ensureLocatorReadyThenProceed(hostActivity, runtimeConfig)
    }

    /**
     * The fast path launches the operation at once. Otherwise the package lookup only decides
     * whether the dialog reads as an update or a first install, and the later steps are the same
     * either way.
     */
    private fun ensureLocatorReadyThenProceed(
        hostActivity: Activity,
        runtimeConfig: LocatorRuntimeConfig
    ) {
        if (LocatorPackageUtils.isLatestLocatorInstalled(hostActivity.packageManager, runtimeConfig)) {
            logD("locator app already latest, launch operation directly")
            launchLocatorOperation(runtimeConfig)
            return
        }
        // A non-null package info is treated as installed but outdated, and null as missing.
        val isUpdate =
            LocatorPackageUtils.getLocatorPackageInfo(
                hostActivity.packageManager,
                runtimeConfig.locatorPackageName,
            ) != null
        if (isUpdate) {
            logD("locator app installed but outdated, show update confirm dialog")
        } else {
            logD("locator app missing, show install confirm dialog")
        }
        showInstallConfirmDialog(hostActivity, runtimeConfig, isUpdate)
    }

    /**
     * Builds the dialog in code from a rounded white LinearLayout with a title, an explanation, a
     * required notice and one confirm button. There is no cancel button.
     */
    @SuppressLint("AnnotateVersionCheck")
    private fun showInstallConfirmDialog(
        hostActivity: Activity,
        runtimeConfig: LocatorRuntimeConfig,
        isUpdate: Boolean
    ) {
        // The first string goes into the title and button, and the second goes into the
        // required-notice sentence.
        val actionText = if (isUpdate) "更新" else "下载"
        val continueActionText = if (isUpdate) "更新" else "下载并安装"
        // All sizes below are given in dp and converted with this density. For example, 24dp at
        // density 3.0 becomes 72px.
        val density = hostActivity.resources.displayMetrics.density
        val container = LinearLayout(hostActivity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(density, 24), dpToPx(density, 26), dpToPx(density, 24), dpToPx(density, 24))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dpToPx(density, 16).toFloat()
            }
        }
        val title = TextView(hostActivity).apply {
            text = "需${actionText}示例物流"
            textSize = 22f
            setTextColor(Color.parseColor("#1F2933"))
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
        }
        container.addView(title)

        val message = TextView(hostActivity).apply {
            text = "根据网络货运监管要求，需要使用示例物流校验运单真实性。"
            textSize = 16f
            setTextColor(Color.parseColor("#52606D"))
            setLineSpacing(0f, 1.25f)
            includeFontPadding = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(density, 14)
            }
        }
        container.addView(message)

        val requiredNotice = TextView(hostActivity).apply {
            text = "必须完成${continueActionText}，才能继续当前操作。"
            textSize = 17f
            setTextColor(Color.parseColor("#B42318"))
            typeface = Typeface.DEFAULT_BOLD
            setLineSpacing(0f, 1.15f)
            includeFontPadding = false
            setPadding(dpToPx(density, 14), dpToPx(density, 12), dpToPx(density, 14), dpToPx(density, 12))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#FEECEB"))
                cornerRadius = dpToPx(density, 8).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(density, 20)
            }
        }
        container.addView(requiredNotice)

        val confirmButton = TextView(hostActivity).apply {
            text = "立即$actionText"
            textSize = 17f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            minimumHeight = dpToPx(density, 52)
            setPadding(dpToPx(density, 20), dpToPx(density, 14), dpToPx(density, 20), dpToPx(density, 14))
            background = RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#33FFFFFF")),
                GradientDrawable().apply {
                    setColor(Color.parseColor("#008C95"))
                    cornerRadius = dpToPx(density, 8).toFloat()
                },
                null,
            )
            isClickable = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(density, 24)
            }
        }
        container.addView(confirmButton)

        // The dialog cannot be cancelled by back press or an outside touch, so the confirm button
        // is the only way out of it, and pendingCall stays set while it is shown.
        val dialog = Dialog(hostActivity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(container)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            // The dialog is dismissed first, and then the permission and install flow starts on
            // the same activity.
            confirmButton.setOnClickListener {
                dismiss()
                logD("user chose to $actionText locator app")
                ensureInstallPermissionAndInstall(runtimeConfig)
            }
        }
        // The window is changed only after show(), so that the width and dim settings apply to the
        // window the dialog is actually using.
        dialog.show()
        dialog.window?.apply {
            // A transparent window background lets the container's 16dp rounded corners show
            // instead of the default dialog frame.
            setBackgroundDrawableResource(android.R.color.transparent)
            setFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
            )
            attributes = attributes.apply {
                dimAmount = 0.48f
            }
            // The width is the screen width minus 40dp, capped at 420dp. At density 2.75 on a
            // 1080px screen: min(1080-110, 1155) = 970px.
            val width = minOf(
                hostActivity.resources.displayMetrics.widthPixels - dpToPx(density, 40),
                dpToPx(density, 420)
            )
            setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Truncates toward zero. For example, 24dp at density 1.33 gives 31.92, which becomes 31px.
     */
    private fun dpToPx(density: Float, value: Int): Int {
        return (value * density).toInt()
    }

    /**
     * Looks for a nested authConfig object with the same four fields and rules as an auth payload.
     * Malformed JSON, a missing object or any invalid field yields null without logging.
     */
    private fun parseCombinedOperationPayload(payload: String): CombinedOperationPayload? {
        return runCatching {
            val root = JSONObject(payload)
            // This return leaves parseCombinedOperationPayload itself, not just the inline
            // runCatching block.
            val authConfig = root.optJSONObject("authConfig") ?: return null
            val packageName = authConfig.optString("locatorPackageName", "").trim()
            val versionName = authConfig.optString("locatorVersionName", "").trim()
            // A missing or non-numeric locatorVersionCode reads as 0 and fails the
            // greater-than-zero check below.
            val versionCode = authConfig.optInt("locatorVersionCode", 0)
            val downloadUrl = authConfig.optString("locatorDownloadUrl", "").trim()
            if (packageName.isBlank() || versionName.isBlank() ||
                versionCode <= 0 || downloadUrl.isBlank()
            ) {
                return null
            }
            CombinedOperationPayload(
                runtimeConfig = LocatorRuntimeConfig(
                    locatorPackageName = packageName,
                    locatorVersionName = versionName,
                    locatorVersionCode = versionCode,
                    locatorDownloadUrl = downloadUrl
                )
            )
        }.getOrNull()
    }

    /**
     * Reads the four fields from the top level of an auth payload. Each string is trimmed, a blank
     * string or a version code of 0 or less gives null, and a JSON parse exception is logged and
     * also gives null.
     */
    private fun parseLocatorRuntimeConfig(authJsonPayload: String): LocatorRuntimeConfig? {
        return runCatching {
            val root = JSONObject(authJsonPayload)
            val packageName = root.optString("locatorPackageName", "").trim()
            val versionName = root.optString("locatorVersionName", "").trim()
            val versionCode = root.optInt("locatorVersionCode", 0)
            val downloadUrl = root.optString("locatorDownloadUrl", "").trim()

            // For example, {"locatorPackageName":" a.b
            // ","locatorVersionName":"1.0","locatorVersionCode":3,"locatorDownloadUrl":"u"}
            // passes, with the package name trimmed to "a.b".
            if (packageName.isBlank() || versionName.isBlank() ||
                versionCode <= 0 || downloadUrl.isBlank()
            ) {
                return null
            }

            LocatorRuntimeConfig(
                locatorPackageName = packageName,
                locatorVersionName = versionName,
                locatorVersionCode = versionCode,
                locatorDownloadUrl = downloadUrl
            )
        }.getOrElse { throwable ->
            logE("parseLocatorRuntimeConfig exception", throwable)
            null
        }
    }

    @Suppress("unused")
    private fun launchUninstall(runtimeConfig: LocatorRuntimeConfig) {
        val hostActivity = activity ?: run {
            finishPendingWithError("No host activity", CODE_NO_ACTIVITY)
            return
        }

        val uninstallIntent = Intent(Intent.ACTION_DELETE).apply {
            data = "package:${runtimeConfig.locatorPackageName}".toUri()
        }
        logD("launch uninstall intent package=${runtimeConfig.locatorPackageName}")
        hostActivity.startActivityForResult(uninstallIntent, REQUEST_UNINSTALL)
    }

    /**
     * If the host app may not request package installs, it opens the system unknown-sources screen
     * for the host package. The flow then resumes in handleUnknownSourcesResult rather than here.
     */
    @SuppressLint("AnnotateVersionCheck")
    private fun ensureInstallPermissionAndInstall(runtimeConfig: LocatorRuntimeConfig) {
        val hostActivity = activity ?: run {
            finishPendingWithError("No host activity", CODE_NO_ACTIVITY)
            return
        }

        if (!hostActivity.packageManager.canRequestPackageInstalls()) {
            logD("install permission not granted, opening unknown sources settings")
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = "package:${hostActivity.packageName}".toUri()
            }
            hostActivity.startActivityForResult(intent, REQUEST_UNKNOWN_SOURCES)
            return
        }

        logD("install permission granted, downloading locator apk")
        downloadAndInstallLatest(runtimeConfig)
    }

    /**
     * The download runs on a plain background thread. Both the success and the failure
     * continuations hop back to the UI thread before they touch intents or the pending result.
     */
    private fun downloadAndInstallLatest(runtimeConfig: LocatorRuntimeConfig) {
        val hostActivity = activity ?: run {
            finishPendingWithError("No host activity", CODE_NO_ACTIVITY)
            return
        }

        Thread {
            runCatching {
                val apkFile = LocatorApkDownloader.downloadLatest(
                    cacheDir = hostActivity.cacheDir,
                    downloadUrl = runtimeConfig.locatorDownloadUrl
                )
                logD("apk downloaded path=${apkFile.absolutePath}")
                hostActivity.runOnUiThread {
                    val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                        // The authority is the host package name plus a fixed suffix. The
                        // FileProvider library only resolves it when a provider with exactly that
                        // authority, covering the cache directory, is declared for the host app.
                        data = FileProvider.getUriForFile(
                            hostActivity,
                            "${hostActivity.packageName}.locator_plugin.fileprovider",
                            apkFile
                        )
                        // Lets the system installer read the content URI, which it otherwise could
                        // not open.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // Asks the installer to return a result code, which handleInstallResult
                        // receives and passes on to the verification step.
                        putExtra(Intent.EXTRA_RETURN_RESULT, true)
                    }
                    hostActivity.startActivityForResult(installIntent, REQUEST_INSTALL)
                    logD("launch install intent")
                }
            }.onFailure {
                // Failures from downloadLatest end the pending call with DOWNLOAD_FAILED and the
                // exception message, or "unknown error" when the message is null.
                hostActivity.runOnUiThread {
                    logE("downloadAndInstallLatest failed", it)
                    finishPendingWithError(
                        "Failed to download locator apk: ${it.message ?: "unknown error"}",
                        CODE_DOWNLOAD_FAILED
                    )
                }
            }
        }.start()
    }

    /**
     * Starts the locator app's MainActivity, addressed explicitly by package name. It passes the
     * pending method and the raw payload as extras, and the reply comes back under
     * REQUEST_OPERATION.
     */
    private fun launchLocatorOperation(runtimeConfig: LocatorRuntimeConfig) {
        val hostActivity = activity ?: run {
            finishPendingWithError("No host activity", CODE_NO_ACTIVITY)
            return
        }
        // Returns quietly when no call is pending, so a late verification step does not launch
        // anything.
        val pending = pendingCall ?: return
        logD("launch locator operation method=${pending.method} package=${runtimeConfig.locatorPackageName}")

        val intent = Intent().apply {
            setClassName(
                runtimeConfig.locatorPackageName,
                "${runtimeConfig.locatorPackageName}.MainActivity"
            )
            putExtra("extra_operation_method", pending.method)
            putExtra("extra_operation_payload", pending.payload)
        }

        // If the target activity does not exist or cannot be started, the exception thrown by
        // startActivityForResult is turned into LAUNCH_FAILED here.
        runCatching {
            hostActivity.startActivityForResult(intent, REQUEST_OPERATION)
        }.onFailure {
            logE("launchLocatorOperation failed method=${pending.method}", it)
            finishPendingWithError(
                "Failed to launch locator app: ${it.message ?: "unknown error"}",
                CODE_LAUNCH_FAILED
            )
        }
    }

    /**
     * Claims a result only while a call is pending and only for the four request codes. Any other
     * result returns false so other listeners on the activity can handle it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (pendingCall == null) {
            return false
        }
        logD("onActivityResult requestCode=$requestCode resultCode=$resultCode")

        return when (requestCode) {
            REQUEST_UNKNOWN_SOURCES -> {
                handleUnknownSourcesResult()
                true
            }

            REQUEST_UNINSTALL -> {
                handleUninstallResult()
                true
            }

            REQUEST_INSTALL -> {
                handleInstallResult(resultCode)
                true
            }

            REQUEST_OPERATION -> {
                handleOperationResult(resultCode, data)
                true
            }

            else -> false
        }
    }

    /**
     * The settings screen gives no useful result code, so the permission is checked again to see
     * what the user chose.
     */
    private fun handleUnknownSourcesResult() {
        val flowContext = requireInstallFlowContext() ?: return

        if (flowContext.hostActivity.packageManager.canRequestPackageInstalls()) {
            logD("unknown sources allowed, continue install flow")
            // 解开限制后直接启动下载安装，无需再发起 Uninstall 流程
            downloadAndInstallLatest(flowContext.runtimeConfig)
        } else {
            logD("unknown sources denied")
            finishPendingWithError(
                "Unknown app sources is disabled",
                CODE_INSTALL_PERMISSION_DENIED
            )
        }
    }

    /**
     * Checks whether the locator package is gone after an uninstall screen. If it is gone, the
     * flow continues with the permission and download steps.
     */
    private fun handleUninstallResult() {
        val (hostActivity, runtimeConfig) = requireInstallFlowContext() ?: return

        if (LocatorPackageUtils.getLocatorPackageInfo(
                hostActivity.packageManager,
                runtimeConfig.locatorPackageName
            ) != null
        ) {
            logD("uninstall result: package still exists")
            finishPendingWithError(
                "Locator uninstall failed or was cancelled",
                CODE_UNINSTALL_FAILED
            )
            return
        }

        logD("uninstall result: package removed, proceed install")
        ensureInstallPermissionAndInstall(runtimeConfig)
    }

    /**
     * The installer's result code is only a hint. The actual decision is made by polling the
     * package manager in verifyInstallAndContinue.
     */
    private fun handleInstallResult(installResultCode: Int) {
        logD("install activity result code=$installResultCode")
        val (hostActivity, runtimeConfig) = requireInstallFlowContext() ?: return
        verifyInstallAndContinue(hostActivity, runtimeConfig, installResultCode)
    }

    /**
     * Success comes only from the boolean extra. For example, a null data intent with RESULT_OK
     * gives success=false, message "ok" and code null.
     */
    private fun handleOperationResult(resultCode: Int, data: Intent?) {
        val success =
            data?.getBooleanExtra("extra_operation_success", false) ?: false
        val message =
            data?.getStringExtra("extra_operation_message")
                ?: if (resultCode == Activity.RESULT_OK) "ok" else "Locator operation failed"
        val code = data?.getStringExtra("extra_operation_code")
        logD("operation result success=$success code=$code message=$message")
        finishPendingWithResponse(
            success = success,
            message = message,
            code = code
        )
    }

    /**
     * Both the activity and the config are required to resume an install-related result. If either
     * is missing, the pending call is ended and null is returned.
     */
    private fun requireInstallFlowContext(): InstallFlowContext? {
        val hostActivity = activity ?: run {
            finishPendingWithError("No host activity", CODE_NO_ACTIVITY)
            return null
        }
        val runtimeConfig = locatorRuntimeConfig ?: run {
            finishPendingWithError("Missing locator config after auth", CODE_MISSING_LOCATOR_CONFIG)
            return null
        }
        return InstallFlowContext(hostActivity, runtimeConfig)
    }

    private fun finishPendingWithError(message: String, code: String) {
        logD("finish error code=$code message=$message")
        finishPendingWithResponse(
            success = false,
            message = message,
            code = code
        )
    }

    /**
     * Clears pendingCall before replying, so a second finish call does nothing and a new channel
     * call can be accepted right away. The Dart side always receives a map with the keys success,
     * message and code.
     */
    private fun finishPendingWithResponse(
        success: Boolean,
        message: String?,
        code: String?
    ) {
        val result = pendingCall?.result
        pendingCall = null
        logD("finish response success=$success code=$code")
        result?.success(
            mapOf(
                "success" to success,
                "message" to message,
                "code" to code
            )
        )
    }

    /**
     * Polls the package manager off the UI thread, using the retry count and delay constants.
     * Package installs may appear with a delay after the installer returns.
     */
    private fun verifyInstallAndContinue(
        hostActivity: Activity,
        runtimeConfig: LocatorRuntimeConfig,
        installResultCode: Int,
    ) {
        Thread {
            val packageInfo =
                LocatorPackageUtils.awaitPackageInfo(
                    packageManager = hostActivity.packageManager,
                    packageName = runtimeConfig.locatorPackageName,
                    retries = INSTALL_VERIFICATION_RETRIES,
                    delayMs = INSTALL_VERIFICATION_DELAY_MS,
                )

            hostActivity.runOnUiThread {
                if (packageInfo == null) {
                    logD("install verification: package not found after retries")
                    // When the package is still not visible but the installer reported RESULT_OK,
                    // the operation is launched anyway, and a missing activity then surfaces as
                    // LAUNCH_FAILED.
                    if (installResultCode == Activity.RESULT_OK) {
                        logD("install verification fallback: installer returned RESULT_OK, continue to launch operation")
                        launchLocatorOperation(runtimeConfig)
                        return@runOnUiThread
                    }
                    finishPendingWithError(
                        if (installResultCode == Activity.RESULT_CANCELED) {
                            "Locator install was cancelled or package is unavailable"
                        } else {
                            "Locator install did not complete"
                        },
                        CODE_INSTALL_FAILED,
                    )
                    return@runOnUiThread
                }

                val installedVersionCode = LocatorPackageUtils.getVersionCode(packageInfo)
                // Only a lower installed version code fails. For example, installed 5 against
                // required 5 or 4 passes, and installed 4 against required 5 gives
                // INSTALL_VERSION_MISMATCH.
                if (installedVersionCode < runtimeConfig.locatorVersionCode) {
                    val installedVersionName = packageInfo.versionName ?: "unknown"
                    logD(
                        "install verification: version mismatch installed=$installedVersionName/$installedVersionCode expected=${runtimeConfig.locatorVersionName}/${runtimeConfig.locatorVersionCode}"
                    )
                    finishPendingWithError(
                        "Locator installed version is outdated (installed: $installedVersionName/$installedVersionCode, expected: ${runtimeConfig.locatorVersionName}/${runtimeConfig.locatorVersionCode})",
                        CODE_INSTALL_VERSION_MISMATCH,
                    )
                    return@runOnUiThread
                }

                logD("install verification: success, launching operation")
                launchLocatorOperation(runtimeConfig)
            }
        }.start()
    }

    /**
     * Detaches the handler so the channel no longer delivers calls to this instance.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        logD("onDetachedFromEngine")
        channel.setMethodCallHandler(null)
    }

    /**
     * Registers for activity results so that all four request codes come back to onActivityResult.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        logD("onAttachedToActivity")
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    /**
     * The pending call is kept on purpose. A configuration change reattaches through
     * onReattachedToActivityForConfigChanges, and the flow can still receive its result.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        logD("onDetachedFromActivityForConfigChanges")
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        logD("onReattachedToActivityForConfigChanges")
        onAttachedToActivity(binding)
    }

    /**
     * Ends any pending call before activity is cleared, so the debug logging inside
     * finishPendingWithError still sees the activity.
     */
    override fun onDetachedFromActivity() {
        logD("onDetachedFromActivity")
        finishPendingWithError("Host activity was destroyed", CODE_NO_ACTIVITY)
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    private fun logD(message: String) {
        if (isDebugMode()) {
            Log.d(TAG, message)
        }
    }

    private fun logE(message: String, throwable: Throwable? = null) {
        if (isDebugMode()) {
            if (throwable == null) {
                Log.e(TAG, message)
            } else {
                Log.e(TAG, message, throwable)
            }
        }
    }

    /**
     * Logging follows the host app's debuggable flag. With no attached activity it is off, so
     * nothing is logged in that case.
     */
    private fun isDebugMode(): Boolean {
        val hostActivity = activity ?: return false
        return (hostActivity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Pairs the attached activity with the stored config for the handlers that resume after an
     * external screen.
     */
    private data class InstallFlowContext(
        val hostActivity: Activity,
        val runtimeConfig: LocatorRuntimeConfig,
    )

    private data class CombinedOperationPayload(
        val runtimeConfig: LocatorRuntimeConfig,
    )

    /**
     * The request codes 1011 to 1014 tell the external screens apart in onActivityResult. The code
     * strings are returned to Dart either as error codes or as the code field of the result map.
     */
    companion object {
        private const val TAG = "LocatorPlugin"
        private const val CHANNEL_NAME = "daldenia.cn/location_sdk"
        private const val METHOD_AUTH = "auth"

        private const val REQUEST_UNKNOWN_SOURCES = 1011
        private const val REQUEST_UNINSTALL = 1012
        private const val REQUEST_INSTALL = 1013
        private const val REQUEST_OPERATION = 1014

        private const val CODE_BUSY = "busy"
        private const val CODE_INVALID_ARGUMENT = "invalid_argument"
        private const val CODE_NO_ACTIVITY = "NO_ACTIVITY"
        private const val CODE_INVALID_LOCATOR_CONFIG = "INVALID_LOCATOR_CONFIG"
        private const val CODE_MISSING_LOCATOR_CONFIG = "MISSING_LOCATOR_CONFIG"
        private const val CODE_DOWNLOAD_FAILED = "DOWNLOAD_FAILED"
        private const val CODE_INSTALL_PERMISSION_DENIED = "INSTALL_PERMISSION_DENIED"
        private const val CODE_UNINSTALL_FAILED = "UNINSTALL_FAILED"
        private const val CODE_LAUNCH_FAILED = "LAUNCH_FAILED"
        private const val CODE_INSTALL_FAILED = "INSTALL_FAILED"
        private const val CODE_INSTALL_VERSION_MISMATCH = "INSTALL_VERSION_MISMATCH"

        /**
         * These are the 30 retries at 500 ms passed to awaitPackageInfo during install
         * verification.
         */
        private const val INSTALL_VERIFICATION_RETRIES = 30
        private const val INSTALL_VERIFICATION_DELAY_MS = 500L

        /**
         * Any method outside these six names is answered with notImplemented. All names other than
         * "auth" take the operation path.
         */
        private val SUPPORTED_METHODS = setOf(
            METHOD_AUTH, "start", "send", "stop", "pause", "restart"
        )
    }
}
