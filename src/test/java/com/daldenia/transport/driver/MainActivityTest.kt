/*
 * Robolectric tests of MainActivity and its application, using the engine in stubs. Each test
 * builds the activity, plays Dart by sending calls through call(), and checks what reaches
 * NotificationManager, the engine's outgoing messages or the log. Notification tests read the
 * posted notifications back through the shadow manager and inflate their content views to read the
 * start and end texts. The badge tests switch the reported manufacturer and drive pause and
 * resume.
 */
package com.daldenia.transport.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.util.Log
import android.widget.TextView

import androidx.core.app.NotificationCompat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!

    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Each pair becomes one map entry, so an omitted key is absent from the argument map.
     */
    private fun MainActivity.notify(vararg arguments: Pair<String, Any?>) = call(NOTIFY, "createCustomNotification", mapOf(*arguments))

    private fun texts(notification: Notification): List<String> {
        // apply inflates the custom RemoteViews so its TextViews can be read; the !! fails the
        // test if either id is missing.
        val view = notification.contentView.apply(app, null)
        return listOf(R.id.start, R.id.end).map { view.findViewById<TextView>(it)!!.text.toString() }
    }

    @Test
    fun appStartCreatesChannelAndAttachesPlugins() {
        val activity = launch().get()
        assertEquals(app.javaClass, MyApplication::class.java)
        // The channel exists right after launch, before any notification is posted.
        val channel = notificationManager.getNotificationChannel("fucwl_channel_id")
        assertEquals("示例运输", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // An Int payload in place of a config string is answered with error code invalid_argument.
        assertEquals(listOf("error:invalid_argument"), activity.call("daldenia.cn/location_sdk", "auth", 42))
        // map_base hands the call to CurrentLocation, which answers once the main looper runs.
        val location = activity.call("map_base", "getCurrentLocation")
        shadowOf(Looper.getMainLooper()).idle()
        // Any answer other than notImplemented shows that map_base is registered; whether a
        // location was found is not checked.
        assertNotEquals("notImplemented", location.single())
    }

    @Test
    fun waybillNotificationsCarryTheirOwnWaybill() {
        // Without this grant nothing is posted, as withoutPermissionNothingIsPosted shows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        assertEquals(listOf(null), activity.notify("start" to "上海", "end" to "杭州", "progress" to 40, "id" to 7, "sn" to 70))
        activity.notify("start" to "北京", "end" to "天津", "id" to 8, "sn" to 80)
        // Each notification's intent is checked separately, so a PendingIntent shared between the
        // two posts would fail here on id or sn.
        for ((id, sn, places) in listOf(Triple(7, 70, listOf("上海", "杭州")), Triple(8, 80, listOf("北京", "天津")))) {
            val notification = shadowOf(notificationManager).getNotification(id)
            assertEquals("fucwl_channel_id", notification.channelId)
            assertEquals(places, texts(notification))
            val intent = shadowOf(notification.contentIntent).savedIntent
            assertEquals(id, intent.getIntExtra("id", -1))
            assertEquals(sn, intent.getIntExtra("sn", 0))
        }
        // This post has no id and no end; the active count is expected to stay at 2 afterwards.
        activity.notify("start" to "a", "sn" to 90)
        assertEquals(2, notificationManager.activeNotifications.size)

        assertEquals(listOf(null), activity.call(NOTIFY, "cancelCustomNotification", mapOf("id" to 7)))
        assertEquals(listOf(8), notificationManager.activeNotifications.map { it.id })
    }

    @Test
    fun withoutPermissionNothingIsPosted() {
        val activity = launch().get()
        // The call still answers null when nothing is posted.
        assertEquals(listOf(null), activity.notify("start" to "a", "end" to "b", "id" to 1, "sn" to 2))
        assertEquals(0, notificationManager.activeNotifications.size)
    }

    @Test
    fun tapOnWaybillOpensItInDart() {
        val controller = launch()
        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // An sn of 0 counts as no waybill, so nothing is sent to Dart.
        controller.newIntent(Intent(launchIntent).putExtra("id", 7).putExtra("sn", 0))
        assertTrue(messenger.toDart.isEmpty())
        controller.newIntent(Intent(launchIntent).putExtra("id", 7).putExtra("sn", 70))
        // single() requires exactly one message to Dart, which comes from the intent with sn 70.
        val (channel, call) = messenger.toDart.single()
        assertEquals("flutter_code", channel)
        assertEquals("openWaybill", call.method)
        assertEquals(mapOf("id" to 7, "sn" to 70), call.arguments)
    }

    @Test
    fun appCallsAreAnswered() {
        val activity = launch().get()
        assertEquals(listOf(null), activity.call(NOTIFY, "onReadyInit"))
        // The argument is expected in the log at error level under tag AppChannel, and the call
        // answers null.
        assertEquals(listOf(null), activity.call(NOTIFY, "reportException", "boom"))
        assertTrue(ShadowLog.getLogsForTag("AppChannel").any { it.type == Log.ERROR && it.msg.contains("boom") })
        assertEquals(listOf("notImplemented"), activity.call(NOTIFY, "noSuchCall"))
    }

    @Test
    fun badgesAreClearedOnHonorDevicesOnly() {
        val controller = launch()
        // Posted straight through NotificationManager, not by the app, so only the badge clearing
        // can remove them.
        fun post(id: Int, channelId: String) = notificationManager.notify(
            id, NotificationCompat.Builder(app, channelId).setSmallIcon(R.mipmap.ic_launcher).build()
        )
        post(1, "fucwl_channel_id")
        post(2, "other")
        // The default manufacturer is not HONOR, so both notifications survive the resume.
        controller.pause().resume()
        assertEquals(2, notificationManager.activeNotifications.size)
        ShadowBuild.setManufacturer("HONOR")
        // On an HONOR device the resume clears notifications outside fucwl_channel_id: id 2 on
        // channel other goes and id 1 stays.
        controller.pause().resume()
        assertEquals(listOf(1), notificationManager.activeNotifications.map { it.id })
    }

    @Test
    fun badgePolicyRules() {
        // A null channel id is clearable, like any channel other than the app's own.
        assertTrue(BadgeNotificationPolicy.shouldClear(null))
        assertTrue(BadgeNotificationPolicy.shouldClear("other"))
        assertEquals(false, BadgeNotificationPolicy.shouldClear("fucwl_channel_id"))
        // Lowercase honor in the second argument is enough even with an unknown first one, while
        // Huawei is not treated as HONOR.
        assertTrue(BadgeNotificationPolicy.isHonorDevice("unknown", "honor"))
        assertEquals(false, BadgeNotificationPolicy.isHonorDevice(null, "Huawei"))
    }

    private companion object {
        const val NOTIFY = "com.daye.funcwl/notify"
    }
}
