// Stand-in for Flutter's MethodChannel and MethodCall: a named channel on the stand-in messenger.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler) {
    messenger.setMethodCallHandler(name, handler)
  }

  /**
   * This stub runs the Dart-side listener synchronously before returning. The real MethodChannel
   * only posts the encoded call to the engine, so Dart handles it later.
   */
  fun invokeMethod(method: String, arguments: Any?) {
    messenger.sendToDart(name, MethodCall(method, arguments))
  }
}
