package com.daldenia.transport.driver

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** What the Dart side heard back from one call. */
class RecordingResult : MethodChannel.Result {
    val answers = mutableListOf<Any?>()

    override fun success(result: Any?) {
        answers.add(result)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answers.add("error:$errorCode")
    }

    override fun notImplemented() {
        answers.add("notImplemented")
    }
}

/** Plays Dart: sends [method] on [channel] to the activity's engine; the answers come into the list. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): List<Any?> =
    RecordingResult().also { flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it) }.answers
