/*
 * Robolectric tests drive MainActivity over the flutter.native/android channel as the Dart side
 * would. call sends a method and reads back its answer, and the listener set in init records every
 * call the activity sends back to Dart. The notification tests read the posted notification from
 * the shadow NotificationManager and inflate its expanded layout to check texts and colours. They
 * also move the paused main looper with idle, so countdowns and taps take effect. JUnit builds a
 * fresh instance for each test, so each test gets a new activity and an empty pressed list.
 */
package io.eldorado.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
  private val notificationManager = activity.getSystemService(NotificationManager::class.java)!!
  private val manager = shadowOf(notificationManager)
  private val pressed = ArrayList<String>()

  init {
    // Each entry is "method arguments" in the order the activity sent them; the tap tests compare
    // the whole list, so order matters.
    messenger.listenFromDart("flutter.native/android") { pressed.add("${it.method} ${it.arguments}") }
  }

  /**
   * Returns what the handler reported before callFromDart returned: the success value, or the
   * markers "error" or "notImplemented"; a reply given later would leave null.
   */
  private fun call(method: String, arguments: Any? = null): Any? {
    var answer: Any? = null
    messenger.callFromDart("flutter.native/android", MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { answer = result }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error" }
      override fun notImplemented() { answer = "notImplemented" }
    })
    return answer
  }

  /**
   * The defaults describe an active order on step 2 with 90000 ms left, which the Chronometer
   * shows as 01:30; rawData defaults to "raw <id>", so each id has its own tap data.
   */
  private fun show(id: Int, status: String = "active", millisecondsLeft: Int = 90000, step: Int = 2, rawData: String = "raw $id") =
    call("showCustomOrderNotification", hashMapOf(
      "rawData" to rawData, "notificationId" to id, "orderId" to "order $id", "title" to "Order $id",
      "subtitle" to "On its way", "countdown_label" to "Arrives in", "millisecondsLeft" to millisecondsLeft,
      "currentStep" to step, "activityStatus" to status))

  private fun ongoing(id: Int) = manager.getNotification(id).flags and Notification.FLAG_ONGOING_EVENT != 0

  private fun expandedView(id: Int) = manager.getNotification(id).bigContentView.apply(activity, FrameLayout(activity))

  /**
   * Advances the main looper's clock by millis and runs every task that falls due, which is how
   * delayed countdown work fires; idle(0) runs only what is already due.
   */
  private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  private fun tap(id: Int) {
    // Sending the PendingIntent only queues the broadcast; idle(0) then runs the receiver so
    // pressed is filled before any assertion.
    manager.getNotification(id).contentIntent.send()
    idle(0)
  }

  private fun color(name: Int) = activity.getColor(name)

  private fun <T : View> View.find(id: Int) = findViewById<T>(id)!!

  private fun text(view: View, id: Int) = view.find<TextView>(id).text.toString()

  private fun stepColor(view: View, step: Int) = (view.find<ImageView>(step).drawable as GradientDrawable).color!!.defaultColor

  private fun lineColor(view: View, line: Int) = (view.find<View>(line).background as ColorDrawable).color

  @Test
  fun showsOrderNotification() {
    assertEquals("success", show(7))

    val notification = manager.getNotification(7)
    assertEquals("io.eldorado.app", notification.channelId)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel("io.eldorado.app").importance)
    assertTrue(ongoing(7))
    val view = expandedView(7)
    assertEquals("Order 7", text(view, R.id.title))
    assertEquals("On its way", text(view, R.id.subtitle))
    assertEquals("Arrives in", text(view, R.id.countdown_label))
    assertTrue(view.find<Chronometer>(R.id.timer).isCountDown)
    assertEquals("01:30", text(view, R.id.timer))
    assertEquals(color(R.color.primaryBgColor), stepColor(view, R.id.step_2))
    assertEquals(color(R.color.primaryBgColor), lineColor(view, R.id.step_1_to_2_line))
    assertEquals(color(R.color.disabledBgColor), stepColor(view, R.id.step_3))
    assertEquals(color(R.color.disabledBgColor), lineColor(view, R.id.step_2_to_3_line))
  }

  @Test
  fun tapDeliversThatNotificationsRawData() {
    show(1, rawData = "first")
    show(2, rawData = "second")
    // Tapping in reverse order of posting shows that each notification's intent carries its own
    // rawData, not the latest one.
    tap(2)
    tap(1)
    // Reposting id 1 replaces it (still two in all), and its tap must deliver the new rawData, not
    // "first".
    show(1, rawData = "again")
    tap(1)
    assertEquals(2, manager.size())

    val press = "onPressCustomOrderNotification"
    assertEquals(listOf("$press second", "$press first", "$press again"), pressed)
  }

  @Test
  fun countdownMarksNotificationOverdueOnceTimeIsUp() {
    show(1, millisecondsLeft = 3000)
    // At 2900 of 3000 ms it is still ongoing; 200 ms later (3100 in all) it must be overdue: not
    // ongoing, timer at 00:00 in the danger colour.
    idle(2900)
    assertTrue(ongoing(1))
    idle(200)
    assertFalse(ongoing(1))
    val view = expandedView(1)
    assertEquals("00:00", text(view, R.id.timer))
    assertEquals(color(R.color.dangerBgColor), view.find<TextView>(R.id.timer).currentTextColor)

    // Id 3 is shown before the clock moves, and the test expects id 2 to stay ongoing after 5000
    // ms, although its 3000 ms have run out.
    show(2, millisecondsLeft = 3000)
    show(3)
    idle(5000)
    assertTrue(ongoing(2))
  }

  @Test
  fun statusDecidesOngoingCountdownAndSteps() {
    // completed and an unrecognised status both end up not ongoing with the countdown hidden;
    // problem stays ongoing, and with 0 ms left its timer shows 00:00 in the danger colour; step 0
    // leaves even step_1 disabled.
    show(1, status = "completed")
    show(2, status = "unknown")
    show(3, status = "problem", millisecondsLeft = 0, step = 0)

    for (id in listOf(1, 2)) {
      assertFalse(ongoing(id))
      assertEquals(View.GONE, expandedView(id).find<View>(R.id.countdown_layout).visibility)
    }
    assertTrue(ongoing(3))
    val view = expandedView(3)
    assertEquals("00:00", text(view, R.id.timer))
    assertEquals(color(R.color.dangerBgColor), view.find<TextView>(R.id.timer).currentTextColor)
    assertEquals(color(R.color.disabledBgColor), stepColor(view, R.id.step_1))
  }

  @Test
  fun deviceNameCapitalisesBrand() {
    ShadowBuild.setBrand("xyz")
    ShadowBuild.setModel("M1")
    assertEquals("Xyz M1", call("getDeviceName"))
  }

  @Test
  fun deviceIdKeepsFirstAndroidId() {
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1")
    assertEquals("a1", call("getDeviceId"))
    // Once a1 has been returned, a later ANDROID_ID of b2 must not change the answer.
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "b2")
    assertEquals("a1", call("getDeviceId"))
  }

  @Test
  fun deviceIdWithoutAndroidIdIsStableUuid() {
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, null)
    val id = call("getDeviceId") as String
    // Reparsing and reprinting must give the same text, so the id is a canonical UUID; the second
    // call must return that same UUID.
    assertEquals(id, UUID.fromString(id).toString())
    assertEquals(id, call("getDeviceId"))
  }

  @Test
  fun unknownMethodOrMissingArgumentPostsNothing() {
    assertEquals("notImplemented", call("getBatteryLevel"))
    // Only rawData is given, so the answer must be an error (a throw also becomes "error" in
    // callFromDart) and nothing is posted.
    assertEquals("error", call("showCustomOrderNotification", hashMapOf("rawData" to "x")))
    assertEquals(0, manager.size())
  }

  @Test
  fun tapWithoutRawDataOrActivityReachesNothing() {
    activity.sendBroadcast(Intent(activity, NotificationReceiver::class.java).setAction("io.eldorado.app.onPressCustomOrderNotification"))
    idle(0)
    show(1)
    // Notification 1 stays posted after the activity is destroyed, yet tapping it must send
    // nothing to Dart.
    controller.destroy()
    tap(1)
    assertEquals(emptyList<String>(), pressed)
  }
}
