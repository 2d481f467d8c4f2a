/*
 * Robolectric tests of the locator plugin on daldenia.cn/location_sdk. A local HTTP server serves
 * fake APK bytes, packages are installed through the shadow PackageManager, and the test plays
 * both Dart and every activity the plugin starts, replying to their intents. Because downloads and
 * checks run on the plugin's own threads, waitFor runs the main looper and polls until an answer
 * or a started activity shows up, failing after 10 s. Each flow ends either with the locator's
 * MainActivity launched and answered, or with a failure map carrying a code.
 */
package com.garravel.plugin

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.FileProvider

import com.daldenia.transport.driver.MainActivity
import com.daldenia.transport.driver.call
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocatorPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "locator apk bytes".toByteArray()
    private lateinit var server: HttpServer
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // FileProvider caches its roots for the process, but each test has a cache folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Port 0 picks a free port, which config() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/locator.apk") { exchange ->
                exchange.sendResponseHeaders(200, apk.size.toLong())
                exchange.responseBody.use { it.write(apk) }
            }
            start()
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * The required version code is 20, so install(20) satisfies it and install(10) is too old.
     */
    private fun config(path: String = "/locator.apk") = JSONObject(
        mapOf(
            "locatorPackageName" to LOCATOR, "locatorVersionName" to "2.0", "locatorVersionCode" to 20,
            "locatorDownloadUrl" to "http://127.0.0.1:${server.address.port}$path",
        )
    )

    private fun call(method: String, payload: Any?) = activity.call("daldenia.cn/location_sdk", method, payload)

    /**
     * longVersionCode is the value the plugin's version check reads.
     */
    private fun install(versionCode: Long) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = LOCATOR
        versionName = "v$versionCode"
        longVersionCode = versionCode
        applicationInfo = ApplicationInfo().apply { packageName = LOCATOR }
    })

    /** Runs the main looper, while the plugin's threads download or check, until [found] gives something. */
    private fun <T : Any> waitFor(found: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // The pause lets the plugin's threads make progress between polls.
            Thread.sleep(10)
        }
    }

    /**
     * Each read takes the record off the shadow, so the next call waits for the next started
     * activity.
     */
    private fun nextStarted() = waitFor { shadowOf(activity).nextStartedActivityForResult }

    private fun clickDialogButton(text: String) {
        // The last child of the dialog's content layout is taken as the button; the text check
        // fails the test if a different view is found.
        val container = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val button = container.getChildAt(container.childCount - 1) as TextView
        assertEquals(text, button.text)
        button.performClick()
    }

    /**
     * The result goes back to the activity, whose onActivityResult passes it through the engine to
     * the plugin's listeners.
     */
    private fun reply(started: ShadowActivity.IntentForResult, resultCode: Int, data: Intent? = null) =
        shadowOf(activity).receiveResult(started.intent, resultCode, data)

    /** Checks that the locator's activity was started for [method], and answers it. */
    private fun answerOperation(method: String, payload: String, answers: List<Any?>) {
        val started = nextStarted()
        // The locator is launched by explicit component, its package plus .MainActivity, with
        // method and payload as string extras.
        assertEquals("$LOCATOR.MainActivity", started.intent.component!!.className)
        assertEquals(method, started.intent.getStringExtra("extra_operation_method"))
        assertEquals(payload, started.intent.getStringExtra("extra_operation_payload"))
        // The locator reports success and code 0; the plugin is expected to answer Dart with
        // message ok added.
        reply(started, Activity.RESULT_OK, Intent().putExtra("extra_operation_success", true).putExtra("extra_operation_code", "0"))
        assertEquals(mapOf("success" to true, "message" to "ok", "code" to "0"), answers.single())
    }

    private fun List<Any?>.failsWith(code: String) {
        // The cast to Map fails the test if the answer is an error string rather than a failure
        // map.
        val answer = waitFor { singleOrNull() as Map<*, *>? }
        assertEquals(false, answer["success"])
        assertEquals(code, answer["code"])
    }

    @Test
    fun authLaunchesTheInstalledLocator() {
        install(20)
        val payload = config().toString()
        // The installed version equals the required 20, so no dialog appears and the operation is
        // launched directly.
        answerOperation("auth", payload, call("auth", payload))
    }

    @Test
    fun missingLocatorIsDownloadedInstalledThenLaunched() {
        val payload = config().toString()
        val answers = call("auth", payload)
        // Nothing is installed, so a download dialog comes first.
        clickDialogButton("立即下载")
        val settings = nextStarted()
        // Installs from unknown sources are not yet allowed, so this settings page is opened, and
        // the flow goes on once it returns with installs allowed.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        reply(settings, Activity.RESULT_OK)
        val installer = nextStarted()
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.action)
        // The APK is shared through the app's own FileProvider authority, and its bytes must match
        // what the server sent.
        assertEquals("${app.packageName}.locator_plugin.fileprovider", installer.intent.data!!.authority)
        assertTrue(apk.contentEquals(app.contentResolver.openInputStream(installer.intent.data!!)!!.readBytes()))
        // The package is in place before the installer returns, so version 20 is found and the
        // launch follows.
        install(20)
        reply(installer, Activity.RESULT_OK)
        answerOperation("auth", payload, answers)
    }

    @Test
    fun olderLocatorAsksForAnUpdate() {
        install(10)
        call("auth", config().toString())
        // Version 10 is below 20, so the dialog offers an update instead of a download.
        clickDialogButton("立即更新")
    }

    @Test
    fun operationCarriesItsOwnConfig() {
        // An operation other than auth needs an authConfig inside its payload, and without one it
        // fails before any package check.
        call("send", "{}").failsWith("MISSING_LOCATOR_CONFIG")
        install(20)
        // The whole payload, authConfig included, is expected to reach the locator unchanged.
        val payload = JSONObject().put("authConfig", config()).put("speed", 3).toString()
        answerOperation("start", payload, call("start", payload))
    }

    @Test
    fun refusals() {
        // locate is not a method this channel handles.
        assertEquals(listOf("notImplemented"), call("locate", "{}"))
        // A config without its fields is refused as invalid.
        call("auth", "{}").failsWith("INVALID_LOCATOR_CONFIG")
        install(20)
        // With activity checks on, starting the locator's activity fails because no such activity
        // resolves, giving LAUNCH_FAILED.
        shadowOf(app).checkActivities(true)
        call("auth", config().toString()).failsWith("LAUNCH_FAILED")
        shadowOf(app).checkActivities(false)
        // This launch goes out and stays unanswered, so the next call is refused with error busy
        // while it is pending.
        call("auth", config().toString())
        assertEquals(listOf("error:busy"), call("stop", "{}"))
    }

    @Test
    fun installRefusals() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Installs are already allowed, so the click starts the download at once; no server
        // context serves /missing.apk, so the download fails.
        call("auth", config("/missing.apk").toString()).also { clickDialogButton("立即下载") }.failsWith("DOWNLOAD_FAILED")

        val refused = call("auth", config().toString())
        clickDialogButton("立即下载")
        val installer = nextStarted()
        // The installer returns with version 10 in place, below 20, so the install is reported as
        // the wrong version.
        install(10)
        reply(installer, Activity.RESULT_OK)
        refused.failsWith("INSTALL_VERSION_MISMATCH")

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val denied = call("start", JSONObject().put("authConfig", config()).toString())
        // Version 10 from the step above is still installed, so the dialog offers an update.
        clickDialogButton("立即更新")
        // The settings page returns while installs are still not allowed, giving
        // INSTALL_PERMISSION_DENIED.
        reply(nextStarted(), Activity.RESULT_OK)
        denied.failsWith("INSTALL_PERMISSION_DENIED")
    }

    private companion object {
        const val LOCATOR = "com.example.locator"
    }
}
