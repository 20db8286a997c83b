/*
 * Drives the app's background behaviour from both ends: AndroidHost plays Android and Dart, and
 * DispatchServer plays the other side of the broker. Most tests log a plate in first, then feed
 * fixes, network or GPS changes, alarms, boots or activity results. They then check KeysManager's
 * stored values, the messages the server sees per topic, or the host's output lines.
 */
package com.garberel.rioapp.driver

import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import com.garberel.rioapp.driver.AndroidHost.Companion.CALLS
import com.garberel.rioapp.driver.services.MQTTService
import com.garberel.rioapp.driver.utils.KeysManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MQTTService, AlarmReceiver and MainActivity's results. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val host = AndroidHost().start()
    /**
     * Other end of the broker: it logs the app in as a plate, publishes to topics and waits for
     * the app's messages on a topic.
     */
    private val server = DispatchServer()
    private val mqttService = "com.garberel.rioapp.driver.services.MQTTService"
    private val speedWarning = "notification: Has excedido el límite de velocidad"
    private val mainActivityStarted = "activity: component=com.garberel.rioapp.driver.MainActivity"

    @After
    fun close() {
        // The host goes first, so the app's process-wide MQTT client is disconnected and reset
        // while the server is still open.
        host.close()
        server.close()
    }

    // MQTTService asks for fixes at least 4 s apart.
    private fun fix(latitude: Double, longitude: Double, speed: Float) {
        // Each fix is preceded by that interval on the looper's clock, so consecutive fixes are
        // never closer together than the service asks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        host.location(latitude, longitude, speed)
    }

    @Test
    fun serviceStoresFixesWarnsOverTheLimitAndReportsStatus() {
        server.logIn(host, "bg401")
        host.call(CALLS, "change-status", mapOf("status" to 8))
        host.call(CALLS, "velocity_of_alert", mapOf("valor" to 40))
        fix(4.61, -74.08, 15f) // 54 km/h, with the alert off
        assertEquals(4.61f, KeysManager.GetLatitud())
        host.call(CALLS, "alert-velocity", mapOf("valor" to true))
        fix(4.62, -74.08, 10f) // 36 km/h
        fix(4.63, -74.08, 0f)
        assertEquals(4.63f, KeysManager.GetLatitud())
        // Nothing has warned yet: the 54 km/h fix came while the alert was off, and 36 and 0 km/h
        // are within the limit of 40.
        assertFalse(host.output.contains(speedWarning))
        fix(4.64, -74.09, 12f) // 43.2 km/h
        // 12 m/s times 3.6 is 43.2 km/h, the first fix above 40 while the alert is on.
        host.awaitOutput(speedWarning)
        assertEquals(-74.09f, KeysManager.GetLongitud())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Ten more seconds on the looper's clock let the app's timed work run; the report is
        // picked by speed 12.0, so any report built from an earlier fix is skipped.
        val report = server.await(host, "status-topic") { it["speed"].asDouble() == 12.0 }!!
        // Speed goes out as the fix's m/s value, not km/h, and the lower-case plate comes back
        // upper-cased.
        assertEquals("VSR BG401 DISPONIBLE 12.0 0.0 4.64 -74.09", "${report["type"].asText()} ${report["vehicle"].asText()} " +
                "${report["previousStatus"].asText()} ${report["speed"]} ${report["heading"]} ${report["latitude"].floatValue()} ${report["longitude"].floatValue()}")
    }

    @Test
    fun networkAndGpsChangesReachDart() {
        server.logIn(host, "bg402")
        val connectivity = host.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        host.awaitOutput("""event: {"statusWifi":false,"statusGPS":false,"statusMobile":true,"statusOptimization":false,"speed":null,"type":"NETWORK_PROVIDER"}""")
        shadowOf(host.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        host.awaitOutput("""event: {"statusWifi":false,"statusGPS":false,"statusMobile":false,"statusOptimization":false,"speed":null,"type":"GPS_PROVIDER"}""")
    }

    @Test
    fun alarmReportsTheVersionAndRestartsTheStoppedService() {
        server.logIn(host, "bg403")
        host.app.stopService(Intent(host.app, MQTTService::class.java))
        host.serve()
        assertTrue(host.output.contains("service stopped: $mqttService"))
        assertTrue(shadowOf(host.app.getSystemService(LocationManager::class.java)).locationUpdateListeners.none { it is MQTTService })
        host.alarm()
        val version = server.await(host, "version-topic") { it["vehicle"].asText() == "BG403" }!!
        assertEquals("VD 2.3.0 ANDROID_DRIVER 35", "${version["type"].asText()} ${version["version"].asText()} " +
                "${version["plataformaCodigo"].asText()} ${version["sistemaOperativo"].asText()}")
        host.awaitOutput(mainActivityStarted)
        // The host records a start only for a service that is not already running, so two starts
        // mean the alarm brought it back after the stop.
        assertTrue(host.await { host.output.count { it == "service started: $mqttService" } == 2 })
    }

    @Test
    fun alarmResubscribesOnlyWhenTheLastSraIsAMinuteOld() {
        server.logIn(host, "bg404")
        val list = """event: [{"tipo":"PAGO","valor":5,"descripcion":null,"fecha":null}]"""
        try {
            // Retained, so the broker delivers the list again on every new subscription to this
            // topic.
            server.publish("BG404-finances", """[{"tipo":"PAGO","valor":5}]""", retained = true)
            server.publish("BG404", """{"type":"SRA"}""")
            // Exactly one delivery of the list so far, and the SRA message has stored a time in
            // KeysManager.
            assertTrue(host.await { host.output.count { it == list } == 1 && KeysManager.GetSRA() > 0 })
            host.alarm()
            // A condition that never holds just serves the host for 1.5 s, time enough for a
            // second delivery to appear had the alarm resubscribed.
            host.await(1500) { false }
            assertEquals(1, host.output.count { it == list })

            KeysManager.SetSRA(System.currentTimeMillis() - 61000)
            host.alarm()
            // The broker sends the retained list again on the new subscription.
            assertTrue(host.await { host.output.count { it == list } == 2 })
        } finally {
            // An empty retained payload clears the list from the broker, so later subscriptions do
            // not receive it.
            server.publish("BG404-finances", "", retained = true)
        }
    }

    @Test
    fun bootStartsTheAppOnlyWithInitBootOnEvenInANewProcessAndResultsReachDart() {
        host.boot()
        assertFalse(host.output.contains(mainActivityStarted))
        host.call(CALLS, "init-boot", mapOf("value" to true))
        host.newProcess() // boot arrives before anything has given KeysManager its preferences
        host.boot()
        host.awaitOutput(mainActivityStarted)

        host.call(CALLS, "init-service", mapOf("placa" to "bg405", "imei" to "1", "codigo" to "1"))
        // Dart listens before the results are delivered, so the events they cause reach the
        // output.
        host.listen()
        host.result(1002, Activity.RESULT_OK)
        host.awaitOutput("""event: {"statusWifi":false,"statusGPS":false,"statusMobile":false,"statusOptimization":true,"speed":null,"type":"BATTERY"}""")
        host.result(2456, Activity.RESULT_CANCELED)
        host.awaitOutput("""event: {"statusWifi":false,"statusGPS":false,"statusMobile":false,"statusOptimization":false,"speed":null,"type":"GPS_PROVIDER"}""")
    }
}
