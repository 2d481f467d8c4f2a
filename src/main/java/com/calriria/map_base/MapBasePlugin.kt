/*
 * Bridges Dart to the native location lookup: attach stores the application context and registers
 * this handler, each call is routed by its method name, and detach unregisters the handler. Both
 * lateinit fields are set only in onAttachedToEngine, so a call that arrives before attach would
 * fail on the unset context.
 */
package com.calriria.map_base

import android.content.Context

import com.baidu.location.BDLocation

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Opens channel map_base; getCurrentLocation is answered by [CurrentLocation].
 */
class MapBasePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "map_base")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The result is handed on unanswered, so CurrentLocation must answer it, possibly later.
        when (call.method) {
            "getCurrentLocation" -> CurrentLocation.getCurrentLocation(result, applicationContext)
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed; the stored context is kept.
        channel.setMethodCallHandler(null)
    }
}

/** The fix as Dart reads it. */
fun BDLocation.toMap(): Map<String, Any?> = mapOf(
    "latitude" to latitude,
    "longitude" to longitude,
    "address" to addrStr,
    "province" to province,
    "city" to city,
    "district" to district,
    "locationDescribe" to locationDescribe,
)
