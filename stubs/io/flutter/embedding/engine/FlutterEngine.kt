// Stand-in for the Flutter engine, which no registry here serves: no Dart runs, and its executor
// only carries the messenger where the Dart side meets the platform channels.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
  val dartExecutor = DartExecutor()

  class DartExecutor {
    val binaryMessenger = BinaryMessenger()
  }
}
