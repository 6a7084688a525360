// Stand-in for the file that Flutter's tool writes from the Dart app's plugins; none are known here.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
  @JvmStatic
  fun registerWith(flutterEngine: FlutterEngine) {}
}
