/*
 * Hosts the Flutter UI and shows ongoing-waybill notifications whose custom layout has start and
 * end text and a truck icon shifted by progress. One method channel lets Dart create or cancel
 * these notifications by id and forwards every other method to AppChannel. Tapping a notification
 * launches the app with the waybill id and sn as extras, and onNewIntent sends them to Dart as
 * "openWaybill". onCreate registers the notification channel, and on HONOR devices onResume
 * cancels active notifications that the badge policy selects.
 */
package com.daldenia.transport.driver

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * The same id is registered in onCreate and used by every notification built here.
     */
    private val CHANNEL_ID = BadgeNotificationPolicy.WAYBILL_CHANNEL_ID

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        setupMethodChannel(flutterEngine)
    }

    /**
     * 设置创建自定义视图消息通道
     */
    private fun setupMethodChannel(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.daye.funcwl/notify").setMethodCallHandler { call, result ->
            Log.d("AppChannel", "onMethodCall: ${call.method} ${call.arguments}")
            when (call.method) {
                "createCustomNotification" -> {
                    createCustomNotification(
                        context,
                        call.argument("start"),
                        call.argument("end"),
                        call.argument("progress"),
                        call.argument("id"),
                        call.argument("sn")
                    )
                    // Success is returned even when no notification was posted, such as for a null
                    // id or a missing permission.
                    result.success(null)
                }
                "cancelCustomNotification" -> {
                    cancelNotification(call.argument("id"))
                    result.success(null)
                }
                else -> AppChannel.onAppMethodCall(this, call, result)
            }
        }
    }

    /**
     * 取消进行中运单通知
     */
    private fun cancelNotification(id: Int?) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A null id does nothing. cancel uses no tag, which matches the untagged notify in
        // createCustomNotification.
        id?.apply {
            notificationManager.cancel(this)
        }
    }

    /**
     * 获取当前app的启动意图（默认启动Activity上的[MainActivity]）
     */
    private fun getLaunchIntent(context: Context): Intent? {
        val packageName = context.packageName
        return context.packageManager.getLaunchIntentForPackage(packageName)
    }

    /**
     * 创建进行中运单通知
     */
    private fun createCustomNotification(context: Context, start: String?, end: String?, progress: Int?, id: Int?, sn: Int?) {
        // id is both the notification id and the PendingIntent request code, so nothing is shown
        // without it.
        if(id == null) return
        // 获取启动通知时的意图
        val intent = getLaunchIntent(context)?.apply {
            putExtra("id", id)
        }
        // A null sn is read back as 0 in onNewIntent, so tapping that notification opens no
        // waybill.
        intent?.putExtra("sn", sn)
        // The notification id as request code gives each waybill notification its own
        // PendingIntent, so FLAG_UPDATE_CURRENT replaces only that waybill's extras.
        val pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // 获取自定义布局
        val customLayout = RemoteViews(context.packageName, R.layout.custom_notification_layout).apply {
            setTextViewText(R.id.start, start)
            setTextViewText(R.id.end, end)
        }

        // 测量自定义布局视图确定需要的宽度
        val widthSpec =
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightSpec =
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        // RemoteViews only describes the layout, so the same layout is inflated here to measure
        // its natural width.
        val customView: View = layoutInflater.inflate(R.layout.custom_notification_layout, null)
        customView.measure(widthSpec, heightSpec)
        val viewWidth: Int = customView.measuredWidth
        // 计算百分比宽度
        val percentage = progress?.toFloat() ?: 0f  // 百分比值
        // Reserves 190 scaled units for fixed parts of the layout. Example: width 800 and
        // scaledDensity 2 leave 420, and progress 50 gives a left padding of 210.
        var availableWidth = viewWidth - 190 * resources.displayMetrics.scaledDensity
        if (availableWidth < 0) {
            availableWidth = 0f
        }
        // With a null progress, the truck keeps the layout's own padding.
        if(progress != null) {
            // 按进度计算卡车图标的左边距
            val leftMargin = (availableWidth * percentage / 100).toInt()
            customLayout.setViewPadding(R.id.truck, leftMargin, 0, 0, 0)
        }
        // 构建通知
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            // 设置自定义视图
            .setCustomContentView(customLayout)
            .setContentIntent(pendingIntent)
            .setSound(null) // 禁止通知声音
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)


        val notificationManager = NotificationManagerCompat.from(context)
        // Without notification permission, the method returns silently after building the
        // notification.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Reusing a waybill's id replaces its earlier notification instead of adding another.
        notificationManager.notify(id, builder.build())
     }

    /**
     * 点击运单通知后，通知Dart端打开对应运单
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val id: Int = intent.getIntExtra("id", -1)
        val sn: Int = intent.getIntExtra("sn", 0)
        // A missing sn reads as 0 and stops here. A missing id is still sent as -1.
        if(sn == 0) return
        // 创建一个Map来存储数据
        val data = HashMap<String, Any>().apply {
            put("id", id)
            put("sn", sn)
        }
        // 获取MethodChannel并调用Dart端的方法
        val channel = flutterEngine?.dartExecutor?.let { dartExecutor ->
            MethodChannel(dartExecutor.binaryMessenger, "flutter_code")
        }
        channel?.invokeMethod("openWaybill", data)
    }

    /**
     * On an HONOR device, cancels the active notifications that the badge policy clears.
     */
    override fun onResume() {
        super.onResume()
        // Only HONOR devices clear notifications. The policy decides by each active notification's
        // channel id, and each one is cancelled by its own tag and id.
        if (!BadgeNotificationPolicy.isHonorDevice(Build.MANUFACTURER, Build.BRAND)) return
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.activeNotifications
            .filter { BadgeNotificationPolicy.shouldClear(it.notification.channelId) }
            .forEach { notificationManager.cancel(it.tag, it.id) }
    }

    /**
     * 设置进行中运单通道
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This id is only logged.
        val id: Int = intent.getIntExtra("id", 12)
        Log.d("onCreate", "waybill: $id ")

        // 创建Notification Channel
        val channel = NotificationChannel(CHANNEL_ID, "示例运输", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "示例运输进行中运单通知"
        }
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Running this on every onCreate keeps an existing channel, and Android then updates only
        // its name and description.
        notificationManager.createNotificationChannel(channel)
    }
}
