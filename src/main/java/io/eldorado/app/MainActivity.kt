/*
 * Connects the Flutter app to Android for order notifications and device details. Calls from Dart
 * arrive on one MethodChannel and go to a custom two-view notification builder, a device name
 * formatter or a stored device id. A notification tap reaches NotificationReceiver through a
 * PendingIntent. That receiver rebroadcasts inside the package to the receiver registered in
 * onCreate, which sends rawData back over the same channel. One shared Handler and
 * CountdownRunnable pair tracks the latest countdown, and each new notification cancels the
 * previous pair.
 */
package io.eldorado.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.util.Locale
import java.util.UUID

class MainActivity: FlutterActivity() {
  /**
   * The Dart side must use this same channel name for calls in both directions.
   */
  private val CHANNEL = "flutter.native/android"
  private var handler: Handler? = null
  private var countdownRunnable: Runnable? = null
  /**
   * Set in configureFlutterEngine; sendPressToFlutter drops a press while it is still null.
   */
  private var methodChannel: MethodChannel? = null

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine)
    methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)

    // Each branch answers exactly once, and unknown method names answer notImplemented, so Dart
    // sees a MissingPluginException.
    methodChannel!!.setMethodCallHandler { call, result ->
        when(call.method) {
          "showCustomOrderNotification" -> {
            // The arguments must arrive as a map, or this cast throws.
            result.success(showCustomOrderNotification(call.arguments as HashMap<*, *>))
          }
          "getDeviceName" -> {
            result.success(getDeviceName())
          }
          "getDeviceId" -> {
            result.success(getEldoradoDeviceId())
          }
          else -> {
            result.notImplemented()
          }
        }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Gets the rebroadcast from NotificationReceiver, so taps reach Flutter only while this
    // activity is registered.
    orderNotificationReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "io.eldorado.app.orderNotificationPressed") {
          val rawData = intent.getStringExtra("rawData")

          if (rawData != null) {
            sendPressToFlutter(rawData)
          }
        }
      }
    }

    // Registered as not exported, so only broadcasts sent by this app are delivered.
    ContextCompat.registerReceiver(
      this,
      orderNotificationReceiver,
      IntentFilter("io.eldorado.app.orderNotificationPressed"),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
  }

  override fun onDestroy() {
    super.onDestroy()

    // Pairs with the registration in onCreate, which has already set the lateinit field.
    unregisterReceiver(orderNotificationReceiver)
    // Removes a pending tick so the runnable doesn't fire after the activity is destroyed.
    countdownRunnable?.let { handler?.removeCallbacks(it) }
  }


  /**
   * Fills a collapsed and an expanded RemoteViews from the arguments, posts them under
   * notificationId and returns "success" to Dart. Posting the same id again replaces the earlier
   * notification.
   */
  private fun showCustomOrderNotification(arguments: HashMap<*, *>): String {
    val smallView = RemoteViews(packageName, R.layout.notification_small)
    val expandedView = RemoteViews(packageName, R.layout.notification_expanded)

    // Each typed cast throws if its key is missing or holds another type. In contrast, title,
    // subtitle and countdown_label use toString, which gives "null" for a missing key.
    val rawData = arguments["rawData"] as String
    val notificationId = arguments["notificationId"] as Int

    val orderId = arguments["orderId"] as String
    val title = arguments["title"].toString()
    val body = arguments["subtitle"].toString()
    val label = arguments["countdown_label"].toString()
    val millisecondsLeft = arguments["millisecondsLeft"] as Int
    val step = arguments["currentStep"] as Int
    val status = arguments["activityStatus"] as String

    // Zero counts as finished, and only "active" and "problem" keep the notification ongoing with
    // a countdown.
    val timerFinished = millisecondsLeft <= 0
    val ongoing = status == "active" || status == "problem"

    smallView.setTextViewText(R.id.title, title)
    expandedView.setTextViewText(R.id.title, title)
    smallView.setTextViewText(R.id.subtitle, body)
    expandedView.setTextViewText(R.id.subtitle, body)
    expandedView.setTextViewText(R.id.countdown_label, label)


    val primaryLevelColor = ContextCompat.getColor(this, R.color.primaryBgColor)
    val problemLevelColor = ContextCompat.getColor(this, R.color.dangerBgColor)
    val disabledLevelColor = ContextCompat.getColor(this, R.color.disabledBgColor)
    // The chronometer base lies in the future, so counting down shows the time left. For example,
    // 90000 shows 01:30.
    val timer = millisecondsLeft + SystemClock.elapsedRealtime()

    // In count-down mode the chronometer ticks toward the future base by itself, with no
    // reposting.
    if(ongoing) {
      expandedView.setChronometerCountDown(R.id.timer, true)
      expandedView.setChronometer(R.id.timer, timer, "%s", true)
    } else {
      // Any status that isn't ongoing hides the whole countdown block.
      expandedView.setViewVisibility(R.id.countdown_layout, View.GONE)
    }

    // For an ongoing order whose time is already up, this replaces the countdown with a stopped
    // chronometer in the danger color.
    if(timerFinished && ongoing) {
      expandedView.setChronometer(R.id.timer, SystemClock.elapsedRealtime(), "%s", false)
      expandedView.setInt(R.id.timer, "setTextColor", problemLevelColor)
    }

    // Unknown statuses get primary, the same as "active" and "completed".
    val notificationStepColor = when(status) {
      "active" -> primaryLevelColor
      "unactive" -> disabledLevelColor
      "problem" -> problemLevelColor
      "completed" -> primaryLevelColor
      else -> primaryLevelColor
    }

    val circularStepDrawable = when(status) {
      "active" -> R.drawable.circular_step_active
      "unactive" -> R.drawable.circular_step_unactive
      "problem" -> R.drawable.circular_step_error
      "completed" -> R.drawable.circular_step_active
      else -> R.drawable.circular_step_active
    }

    // Steps fill cumulatively, so a step below 1 leaves the layout defaults. For example,
    // currentStep 3 with "problem" shows three error circles and two lines in danger color.
    if(step >= 1) {
      expandedView.setImageViewResource(R.id.step_1, circularStepDrawable)
    }

    if(step >= 2) {
      expandedView.setInt(R.id.step_1_to_2_line, "setBackgroundColor", notificationStepColor)
      expandedView.setImageViewResource(R.id.step_2, circularStepDrawable)
    }

    if(step >= 3) {
      expandedView.setInt(R.id.step_2_to_3_line, "setBackgroundColor", notificationStepColor)
      expandedView.setImageViewResource(R.id.step_3, circularStepDrawable)
    }

    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Creating a channel that already exists keeps the user's settings, so doing it on every call
    // doesn't reset them.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel("io.eldorado.app", "Order Notification", NotificationManager.IMPORTANCE_HIGH).apply {
        enableLights(true)
        lightColor = primaryLevelColor
        enableVibration(false)
      }

      notificationManager.createNotificationChannel(channel)
      NotificationCompat.Builder(this, "io.eldorado.app")
        .setCustomContentView(smallView)
        .setCustomBigContentView(expandedView)
        .setCustomHeadsUpContentView(smallView)
    } else {
      // Older versions use the legacy content view and no heads-up view
      NotificationCompat.Builder(this)
        .setContent(smallView)
        .setCustomBigContentView(expandedView)
    }


    builder.setSmallIcon(R.mipmap.ic_notification)
    // Gives heads-up priority on versions before O, where channel importance doesn't apply.
    builder.setPriority(NotificationCompat.PRIORITY_MAX)
    builder.setOngoing(ongoing)

    builder.setContentIntent(createPendingIntent(orderId, rawData))

    // Only one countdown runs at a time. The previous one is cancelled even when the new
    // notification isn't ongoing.
    if(handler !== null && countdownRunnable !== null) {
      handler?.removeCallbacks(countdownRunnable!!)
      handler = null
      countdownRunnable = null
    }

    if(!timerFinished && ongoing) {
      // Handler() binds to the calling thread's Looper, which is the main thread for method
      // channel calls.
      handler = Handler()
      // Starts one second lower because the first run comes after a one-second delay. For example,
      // 5000 ms gives runs that leave 3000, 2000, 1000 and 0, and the run at about 5 s finishes
      // the countdown.
      countdownRunnable = CountdownRunnable(millisecondsLeft - 1000, this, builder, expandedView, problemLevelColor, notificationManager, notificationId)

      handler!!.postDelayed(countdownRunnable!!, 1000)
    }

    // The runnable later rebuilds from the same builder and expandedView for its final update.
    notificationManager.notify(notificationId, builder.build())

    return "success"
  }

  /**
   * Tapping sends a broadcast to NotificationReceiver instead of opening an activity.
   */
  private fun createPendingIntent(orderId: String, rawData: String): PendingIntent {
    val notificationIntent = Intent(this, NotificationReceiver::class.java)
    notificationIntent.action = "io.eldorado.app.onPressCustomOrderNotification"
    notificationIntent.putExtra("rawData", rawData)

    // Each order gets its own PendingIntent, and showing it again replaces its rawData.
    var pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT

    // FLAG_IMMUTABLE exists only from API 23. Older versions get FLAG_UPDATE_CURRENT alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      pendingIntentFlag = pendingIntentFlag or PendingIntent.FLAG_IMMUTABLE
    }

    // The request code is orderId.hashCode(), so orders whose ids hash alike share one
    // PendingIntent.
    return PendingIntent.getBroadcast(this, orderId.hashCode(), notificationIntent, pendingIntentFlag)
  }

  /**
   * Public so the receiver created in onCreate can call it, and Dart gets rawData as the call
   * argument.
   */
  fun sendPressToFlutter(rawData: String) {
    methodChannel?.invokeMethod("onPressCustomOrderNotification", rawData)
  }

  /**
   * Returns the id cached in preferences, else ANDROID_ID, else a random UUID. The first value
   * found is stored so later calls return it, and any exception yields null.
   */
  private fun getEldoradoDeviceId(): String? {
    return try {
      val sharedPreferences = getSharedPreferences("my_preferences", Context.MODE_PRIVATE)
      var deviceId = sharedPreferences.getString("eldorado_device_id", null)

      if (deviceId != null) {
        return deviceId
      }

      deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

      if(deviceId === null) {
        deviceId = UUID.randomUUID().toString()
      }

      val editor = sharedPreferences.edit()
      editor.putString("eldorado_device_id", deviceId)
      // apply writes in the background, but the in-memory preferences already hold the value for
      // the next call.
      editor.apply()
      deviceId
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Capitalizes the brand's first letter with the default locale; for example, brand "xyz" and
   * model "M1" give "Xyz M1".
   */
  private fun getDeviceName(): String {
    val brand = Build.BRAND
    val model = Build.MODEL

    return "${brand.replaceFirstChar {
      if (it.isLowerCase()) it.titlecase(
              Locale.getDefault()
      ) else it.toString()
    }} $model"
  }

  // Ticks once a second; when the time is up it marks the timer as overdue and the notification as no longer ongoing
  private class CountdownRunnable(
    private var remainingMillis: Int,
    private val activity: MainActivity,
    private val builder: NotificationCompat.Builder,
    private val views: RemoteViews,
    private val dangerColor: Int,
    private val manager: NotificationManager,
    private val notificationId: Int
  ) : Runnable {

    /**
     * Each run subtracts 1000 and reschedules itself. The chronometer counts on its own, so
     * nothing is reposted until the count reaches zero.
     */
    override fun run() {
      if (remainingMillis > 0) {
        remainingMillis -= 1000
        activity.handler?.postDelayed(this, 1000)
      } else {
        // When the time runs out, the notification becomes dismissable and its chronometer freezes
        // in the danger color. It is then reposted under the same id.
        builder.setOngoing(false)
        views.setChronometer(R.id.timer, SystemClock.elapsedRealtime(), "%s", false)
        views.setInt(R.id.timer, "setTextColor", dangerColor)
        manager.notify(notificationId, builder.build())

        // Clears the shared fields so the next showCustomOrderNotification finds no running
        // countdown.
        activity.handler?.removeCallbacks(this)
        activity.handler = null
        activity.countdownRunnable = null
      }
    }
  }

  /**
   * Assigned in onCreate and unregistered in onDestroy.
   */
  private lateinit var orderNotificationReceiver: BroadcastReceiver
}
