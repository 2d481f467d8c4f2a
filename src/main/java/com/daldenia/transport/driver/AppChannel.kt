/*
 * Handles the Flutter calls that MainActivity's notify channel passes on. "onReadyInit" sets the
 * location SDK's privacy agreement flag and "reportException" logs the call arguments at error
 * level. Both reply success with null, and any other method is answered as not implemented.
 */
package com.daldenia.transport.driver

import android.app.Activity
import android.util.Log

import com.baidu.location.LocationClient

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object AppChannel {
    fun onAppMethodCall(activity: Activity, call: MethodCall, result: MethodChannel.Result) {
        Log.d("AppChannel", "onMethodCall: ${call.method} ${call.arguments}")
        when (call.method) {
            "onReadyInit" -> {
                appInit(activity, call, result)
            }
            "reportException" -> {
                reportException(activity, call, result)
            }
            else -> result.notImplemented()
        }
    }

    private fun appInit(activity: Activity, call: MethodCall, result: MethodChannel.Result) {
        LocationClient.setAgreePrivacy(true)
        result.success(null)
    }

    private fun reportException(
        activity: Activity,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        Log.e("AppChannel", "reportException: ${call.arguments}")
        result.success(null)
    }
}
