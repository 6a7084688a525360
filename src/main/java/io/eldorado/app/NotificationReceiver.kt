/*
 * Handles notification taps by copying rawData into a new broadcast limited to this package, which
 * MainActivity's registered receiver forwards to Flutter. Other actions are ignored, and
 * exceptions are only printed.
 */
package io.eldorado.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    try {
      if (intent.action == "io.eldorado.app.onPressCustomOrderNotification") {
        val rawData = intent.getStringExtra("rawData")

        val broadcastIntent = Intent("io.eldorado.app.orderNotificationPressed")
        broadcastIntent.setPackage(context.packageName)
        broadcastIntent.putExtra("rawData", rawData)
        context.sendBroadcast(broadcastIntent)
      }
    } catch (e: Exception) {
      println(e)
    }
  }
}
