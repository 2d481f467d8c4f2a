package com.daldenia.transport.driver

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
