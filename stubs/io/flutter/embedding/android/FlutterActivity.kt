// Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: like the real
// one, it creates its FlutterEngine in onCreate and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity: Activity() {
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine()
    configureFlutterEngine(flutterEngine!!)
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
