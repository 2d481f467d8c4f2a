// Stand-in for the Flutter engine: no Dart runs; it holds the messenger and the plugins.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    private val applicationContext = context.applicationContext
    private val added = mutableListOf<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null
    val dartExecutor = DartExecutor()
    val plugins = Plugins()

    inner class Plugins {
        // Flutter's registry skips a plugin whose class is already added; this one attaches a
        // duplicate again.
        fun add(plugin: FlutterPlugin) {
            added.add(plugin)
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(applicationContext, dartExecutor.binaryMessenger))
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }
    }

    fun attachToActivity(activity: Activity) {
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityBinding?.onActivityResult(requestCode, resultCode, data) ?: false
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
