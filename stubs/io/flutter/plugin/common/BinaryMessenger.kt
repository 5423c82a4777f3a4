// Stand-in for Flutter's Android embedding (not served by Maven Central); the Flutter engine is a host.
package io.flutter.plugin.common

/** Keeps each channel's handler; send plays the Dart side, whose answer comes back through result. */
class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Calls the handler directly with no byte encoding, on the caller's thread.
        handlers.getValue(channel).onMethodCall(call, result)
    }
}
