/*
 * Runs MainActivity once under Robolectric and plays the Dart side of flutter.native/android by
 * hand, printing rather than asserting. The steps run synchronously in order: the three calls,
 * then reading the posted notification, then the tap.
 */
package io.eldorado.app

import android.app.NotificationManager
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start example, not a test: starts MainActivity and does the Dart side's part on its channel,
 * printing each answer, the texts that the notification shows and what a tap on it sends to Dart.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    // Prints each call the activity sends to Dart, which here is the tap's message at the end.
    messenger.listenFromDart("flutter.native/android") { println("Dart side received ${it.method}: ${it.arguments}") }
    val order = hashMapOf(
      "rawData" to "{\"orderId\":\"A-100\"}", "notificationId" to 100, "orderId" to "A-100", "title" to "Order A-100",
      "subtitle" to "The courier is on the way", "countdown_label" to "Arrives in", "millisecondsLeft" to 90000,
      "currentStep" to 2, "activityStatus" to "active")

    // The notification call comes first, so notification 100 exists when it is fetched below.
    for ((method, arguments) in listOf("showCustomOrderNotification" to order, "getDeviceName" to null, "getDeviceId" to null)) {
      messenger.callFromDart("flutter.native/android", MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) = println("$method: $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$method: error $errorMessage")
        override fun notImplemented() = println("$method: not implemented")
      })
    }

    val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(100)
    // Inflates the expanded layout so its texts can be read; with 90000 ms left the timer reads
    // 01:30.
    val view = notification.bigContentView.apply(activity, FrameLayout(activity))
    for (id in listOf(R.id.title, R.id.subtitle, R.id.countdown_label, R.id.timer)) {
      println("The notification shows: ${view.findViewById<TextView>(id)!!.text}")
    }
    println("Tapping the notification")
    notification.contentIntent.send()
    // Runs the broadcast queued by the tap; without this step the Dart-side line would never
    // print.
    shadowOf(Looper.getMainLooper()).idle()
  }
}
