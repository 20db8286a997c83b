package com.garberel.rioapp.driver

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import com.garberel.rioapp.driver.mqtt.MQTTClient
import com.garberel.rioapp.driver.mqtt.MQTTUtils
import com.garberel.rioapp.driver.utils.KeysManager
import com.zalvifen.taximeter.helps.Keys.PARAM_CODE_UPDATE_TRIP
import com.zalvifen.taximeter.helps.Keys.PARAM_INTENT
import com.zalvifen.taximeter.service.TaximeterService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/**
 * Plays Android's part and Dart's part around the real MainActivity under Robolectric.
 * Android's: it creates, starts, binds and stops the services that the app asks for, keeps
 * ActivityManager's list of running services, reports GPS fixes, fires the alarm, broadcasts boot
 * and delivers activity results, among them the pending result that Robolectric cannot create for
 * TaximeterService. Dart's: it calls the channels, listens on the event channel and receives
 * invokeMethod. What reaches Dart or the user goes into [output], one labelled line each.
 */
class AndroidHost {
    val app = RuntimeEnvironment.getApplication()
    val output = ConcurrentLinkedQueue<String>()
    lateinit var activity: MainActivity
    private val activityController = Robolectric.buildActivity(MainActivity::class.java)
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var taximeter: ServiceController<TaximeterService>? = null
    private val notifications = HashSet<Notification>()
    private var toasts = ShadowToast.shownToastCount()
    private var vibrating = false

    // Android's delivery of the activity result that TaximeterService sends its trip updates to.
    private val resultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            shadowOf(activity).callOnActivityResult(PARAM_CODE_UPDATE_TRIP, resultCode, intent)
        }
    }

    fun start(): AndroidHost {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as on Android
        activity = activityController.setup().get()
        activity.flutterView.dartReceive(TAXIMETER) {
            val call = it as MethodCall
            output.add("invoke $TAXIMETER ${call.method}: ${call.arguments}")
        }
        app.registerReceiver(resultReceiver, IntentFilter(ACTION_RESULT))
        serve()
        return this
    }

    /** The Dart side calls a method; the reply (or error, or notImplemented) is returned and recorded. */
    fun call(channel: String, method: String, arguments: Any?): String {
        val reply = AtomicReference<String>()
        activity.flutterView.dartCall(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set("reply $method: $result")
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                reply.set("error $method: $errorCode $errorMessage")
            override fun notImplemented() = reply.set("notImplemented $method")
        })
        await { reply.get() != null }
        return (reply.get() ?: "no reply $method").also { output.add(it) }
    }

    /** The Dart side listens on the app's event channel. */
    fun listen() {
        activity.flutterView.dartListen(EVENTS, { output.add("event: $it") }, object : MethodChannel.Result {
            override fun success(result: Any?) = Unit
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = Unit
            override fun notImplemented() {
                output.add("nothing listens on $EVENTS yet")
            }
        })
    }

    /** Time passes, in real time (for the broker) and on Robolectric's clock (for handlers). */
    fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(left, 100L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            serve()
            left -= step
        }
    }

    fun location(latitude: Double, longitude: Double, speed: Float) {
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = latitude
        fix.longitude = longitude
        fix.speed = speed
        fix.accuracy = 5f
        fix.time = System.currentTimeMillis()
        fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        serve()
    }

    fun alarm() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        val due = alarms.mapNotNull { it.operation }.firstOrNull { !shadowOf(it).isCanceled }
        // Android delivers the alarm to the receiver with the app's context, not the sender's.
        if (due == null) output.add("no alarm is set") else app.sendBroadcast(shadowOf(due).savedIntent)
        serve()
    }

    fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        serve()
    }

    /** As in a new process: KeysManager has no preferences until something gives it a context. */
    fun newProcess() = KeysManager::class.java.getDeclaredField("sharedPreferences").apply { isAccessible = true }.set(null, null)

    fun result(requestCode: Int, resultCode: Int) {
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, null)
        serve()
    }

    /** Serves the main looper and Android's part until [condition] holds, for at most [millis]. */
    fun await(millis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            serve()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /** Asserts that [line] reaches the output, serving the host while waiting for it. */
    fun awaitOutput(line: String) = assertTrue(line, await { output.contains(line) })

    /** Runs what is due on the main looper and does Android's part for what the app asked. */
    fun serve() {
        // Android's part comes first: a bound service's onBind runs before onServiceConnected.
        do {
            var acted = false
            while (true) {
                startService(shadowOf(app).nextStartedService ?: break)
                acted = true
            }
            while (true) {
                stopService(shadowOf(app).nextStoppedService ?: break)
                acted = true
            }
            shadowOf(Looper.getMainLooper()).idle()
        } while (acted || shadowOf(app).peekNextStartedService() != null)
        if (taximeter == null) prepareTaximeterBind()
        record()
    }

    fun close() {
        services.keys.toList().forEach { stopService(Intent().setClassName(app, it)) }
        activityController.pause().stop().destroy()
        app.unregisterReceiver(resultReceiver)
        // The MQTT client is process-wide: the next test starts as a new process would.
        MQTTUtils.disconnectAsync(0, null, null)
        await { !MQTTClient.isConnected() }
        MQTTClient.setClientNull()
        MQTTClient.setOptions(null, null, null)
    }

    private fun startService(intent: Intent) {
        val name = intent.component!!.className
        if (name in services) return
        if (name == TaximeterService::class.java.name) {
            // A bind: Android calls onBind with the bind intent. Robolectric gives no pending
            // result, so one that delivers to the activity's onActivityResult takes its place.
            if (intent.getParcelableExtra<PendingIntent>(PARAM_INTENT) == null) {
                val toActivity = Intent(ACTION_RESULT).setPackage(app.packageName)
                intent.putExtra(PARAM_INTENT, PendingIntent.getBroadcast(app, PARAM_CODE_UPDATE_TRIP, toActivity, 0))
            }
            taximeter!!.get().onBind(intent)
            services[name] = taximeter!!
            output.add("service bound: $name")
        } else {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Service>
            services[name] = Robolectric.buildService(type, intent).create().startCommand(0, 1)
            output.add("service started: $name")
        }
        updateRunningServices()
    }

    private fun stopService(intent: Intent) {
        val name = intent.component!!.className
        val controller = services.remove(name) ?: return
        controller.destroy()
        if (controller === taximeter) taximeter = null
        output.add("service stopped: $name")
        updateRunningServices()
    }

    // Robolectric reads the binder when the app binds, so the service that the next bind creates
    // is made ready before it, with the binder that its onBind returns.
    private fun prepareTaximeterBind() {
        val intent = Intent(app, TaximeterService::class.java)
        val controller = Robolectric.buildService(TaximeterService::class.java, intent).create()
        val binder = TaximeterService::class.java.getDeclaredField("binder").apply { isAccessible = true }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, TaximeterService::class.java), binder.get(controller.get()) as IBinder)
        taximeter = controller
    }

    private fun updateRunningServices() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services.keys.map {
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app.packageName, it) }
        })
    }

    private fun record() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { notifications.add(it) }
            .forEach { output.add("notification: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            output.add("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
        started.forEach { output.add("activity: ${describe(it)}") }
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        if (vibrator.isVibrating && !vibrating) output.add("vibration: ${vibrator.milliseconds} ms")
        vibrating = vibrator.isVibrating
    }

    private fun describe(intent: Intent): String {
        val extras = intent.extras?.let { bundle ->
            bundle.keySet().sorted().joinToString(", ", "{", "}") { key ->
                @Suppress("DEPRECATION")
                val value = bundle.get(key)
                "$key=" + if (value is Intent) "[${describe(value)}]" else value
            }
        }
        return listOfNotNull(
            intent.action?.let { "action=$it" },
            intent.component?.let { "component=${it.className}" },
            intent.data?.let { "data=$it" },
            extras?.let { "extras=$it" }
        ).joinToString(" ")
    }

    companion object {
        const val CALLS = "rioapp.flutter.io.call.mqtt"
        const val EVENTS = "rioapp.flutter.io.event.mqtt"
        const val TAXIMETER = "taximeter"
        private const val ACTION_RESULT = "com.garberel.rioapp.driver.test.ACTIVITY_RESULT"
    }
}
