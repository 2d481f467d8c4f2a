// Stand-in for the Flutter engine's messenger: no Dart runs here, so whoever holds it plays Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Every call that native code sent to Dart, in order: (channel name, call). */
    val toDart: MutableList<Pair<String, MethodCall>> = mutableListOf()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Dart calling native code on [channel]: as the engine does, a missing handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: Exception) {
            result.error("error", e.message, null)
        }
    }
}
