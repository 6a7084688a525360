// Stand-in for Flutter's BinaryMessenger: messages pass as objects, not encoded bytes. The Dart side
// calls a channel's method with callFromDart and listens to what Android invokes with listenFromDart.
package io.flutter.plugin.common

class BinaryMessenger {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
  private val dartListeners = HashMap<String, (MethodCall) -> Unit>()

  fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
    handlers[channel] = handler
  }

  fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
    val handler = handlers[channel] ?: return result.notImplemented()
    try {
      handler.onMethodCall(call, result)
    } catch (e: Exception) {
      result.error("error", e.message, null)
    }
  }

  fun listenFromDart(channel: String, listener: (MethodCall) -> Unit) {
    dartListeners[channel] = listener
  }

  fun sendToDart(channel: String, call: MethodCall) {
    dartListeners[channel]?.invoke(call)
  }
}
