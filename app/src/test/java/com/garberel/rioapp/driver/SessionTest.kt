/*
 * Tests of the driver session that run the app under Robolectric through AndroidHost, with a
 * DispatchServer on the MQTT broker standing in for the dispatch server. Each test logs in,
 * publishes server messages, then checks three things: what the app sent to the broker, what it
 * stored in KeysManager and MobileStatus, and what Dart received. Dart's view is the host's output
 * lines that start with "event: ", parsed as JSON. Waits go through host.await, which also takes
 * the timeout, so a missing message fails the test rather than hanging it.
 */
package com.garberel.rioapp.driver

import android.app.ActivityManager
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garberel.rioapp.driver.AndroidHost.Companion.CALLS
import com.garberel.rioapp.driver.DispatchServer.Companion.IMEI
import com.garberel.rioapp.driver.utils.KeysManager
import com.garberel.rioapp.driver.utils.MobileStatus
import com.garberel.rioapp.driver.utils.Utility
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Log in, the server's messages reaching Dart, log out. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own started host
     * and its own broker connection.
     */
    private val host = AndroidHost().start()
    private val server = DispatchServer()

    @After
    fun close() {
        host.close()
        server.close()
    }

    /**
     * Reads host.output with filter, which does not remove anything, so each call sees every event
     * so far, not just the new ones.
     */
    private fun events(): List<JsonNode> =
        host.output.filter { it.startsWith("event: ") }.map { ObjectMapper().readTree(it.removePrefix("event: ")) }

    /**
     * Fails the test if no event matches before host.await's default timeout runs out.
     */
    private fun awaitEvent(match: (JsonNode) -> Boolean) = assertTrue(host.await { events().any(match) })

    @Test
    fun loginIsRetriedUntilTheServerAnswersThenTheServiceRunsForTheArea() {
        // The plate goes in lower case, and the next assertion shows it stored upper-cased.
        val reply = host.call(CALLS, "init-service", mapOf("placa" to "ses201", "imei" to IMEI, "codigo" to "77"))
        assertEquals("reply init-service: true", reply)
        assertEquals("SES201", KeysManager.GetPlaca())
        assertEquals(IMEI, KeysManager.GetImei())
        assertEquals("77", KeysManager.GetCodigoAcceso())
        assertTrue(Utility.isAlarmManagerRuning(host.app))
        val login = server.await(host, "session-topic") { it["vehicle"].asText() == "SES201" }!!
        assertEquals("VL", login["type"].asText())
        assertEquals("77", login["driverCode"].asText())

        // A second login replaces the retry timer. No answer: it logs in again after 15 s while
        // MQTTService is not running, and only once.
        host.call(CALLS, "init-service", mapOf("placa" to "ses201", "imei" to IMEI, "codigo" to "77"))
        // Counts the logins on each call by rereading every message the broker has delivered. The
        // first call plus the second give 2, the 20000 ms wait covers the 15 s retry that makes 3,
        // and 3000 ms more without a fourth proves no further retry.
        val logins = { server.on("session-topic").count { it["vehicle"].asText() == "SES201" } }
        assertTrue(host.await { logins() == 2 })
        assertTrue(host.await(20000) { logins() == 3 })
        assertFalse(host.await(3000) { logins() > 3 })

        // The LA answer goes on the plate's own topic and names area 7, which the get-code-area
        // reply below echoes.
        server.publish("SES201", """{"type":"LA","auth":true,"areaMetropolitana":7}""")
        host.awaitOutput("service started: com.garberel.rioapp.driver.services.MQTTService")
        assertTrue(MobileStatus.authStatus)
        assertEquals("reply get-code-area: 7", host.call(CALLS, "get-code-area", null))
        server.await(host, "status-topic") { it["vehicle"].asText() == "SES201" }!!
        // The same pause as in DispatchServer.logIn, so the area-7 subscriptions are in place
        // before broadcast-7 and offer-7 are published.
        host.await(500) { false }
        host.listen()
        server.publish("broadcast-7", """{"type":"SC","serviceId":31}""")
        // An OFC naming another vehicle still reaches Dart on the area's offer topic.
        server.publish("offer-7", """{"type":"OFC","serviceId":32,"vehiculo":"OTHER1"}""")
        awaitEvent { it["serviceId"].asInt() == 31 }
        awaitEvent { it["serviceId"].asInt() == 32 }
    }

    @Test
    fun serverMessagesReachDartByTheirRules() {
        // Area 8 makes offer-8 the offer topic for this session.
        server.logIn(host, "ses202", area = 8)
        // The radius rule measures the offers below from this fix. Offer 3 is 0.09° of latitude
        // away, about 10 km, which is outside 1000 m. Offer 4 is 0.005° away, about 556 m, which
        // is inside.
        host.location(4.61, -74.08, 0f)
        server.publish("SES202", """{"type":"SC","serviceId":1}""")
        server.publish("SES202", "not json")
        server.publish("SES202", """{"type":"SRA","conductorId":"c-77"}""")
        server.publish("SES202", """{"type":"LOGOUT","imei":"another-device"}""")
        server.publish("SES202", """{"type":"VD","serviceId":2,"message":"OK"}""")
        server.publish("offer-8", """{"type":"OF","serviceId":3,"latitudCliente":4.7,"longitudCliente":-74.08,"radioBusqueda":1000}""")
        server.publish("offer-8", """{"type":"OF","serviceId":4,"latitudCliente":4.615,"longitudCliente":-74.08,"radioBusqueda":1000}""")
        server.publish("offer-8", """{"type":"OFC","serviceId":5,"vehiculo":"SES202"}""")
        server.publish("SES202-scheduled", """[{"serviceId":6,"type":"OF"}]""")
        server.publish("SES202-finances", """[{"tipo":"PAGO","valor":1200}]""")
        // The finances list is published last, so the checks below wait for it first.
        awaitEvent { it.isArray && it[0]["valor"]?.asInt() == 1200 }
        val seen = events().filter { it.has("serviceId") }.map { it["serviceId"].asInt() }
        // Only objects with a serviceId count, so the scheduled array is left out. The expected
        // list keeps 1 and 5, and 4, the offer in range. The VD (2) and the far offer (3) are
        // absent.
        assertEquals(listOf(1, 4, 5), seen)
        assertEquals(6, events().first { it.isArray }[0]["serviceId"].asInt())
        assertEquals("c-77", KeysManager.GetConductorId())
        // GetSRA holds a time in milliseconds from when the SRA arrived, so it must be under 10 s
        // old.
        assertTrue(System.currentTimeMillis() - KeysManager.GetSRA() < 10000)

        // An offer in the radius is not shown while the vehicle is not available.
        host.call(CALLS, "change-status", mapOf("status" to 8))
        server.publish("offer-8", """{"type":"OF","serviceId":7,"latitudCliente":4.615,"longitudCliente":-74.08,"radioBusqueda":1000}""")
        // In the background, an assignment brings the app up and reaches Dart a second later.
        val process = ActivityManager.RunningAppProcessInfo()
        process.processName = host.app.packageName
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        // Robolectric's ActivityManager now reports the app's process as cached, so the app counts
        // as in the background when the SA arrives.
        shadowOf(host.app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        server.publish("SES202", """{"type":"SA","serviceId":8}""")
        host.awaitOutput("activity: component=com.garberel.rioapp.driver.MainActivity")
        // Checked right after the activity starts, before the delay has passed.
        assertFalse(events().any { it["serviceId"]?.asInt() == 8 })
        awaitEvent { it["serviceId"]?.asInt() == 8 }
        server.publish("SES202", """{"type":"LOGOUT","imei":"$IMEI"}""")
        host.awaitOutput("notification: Sesion terminada otro conductor ingreso con la placa SES202")
        awaitEvent { it["type"]?.asText() == "LOGOUT" }
        // Checked last, after the logout, so offer 7 had the whole test to arrive had it been
        // shown.
        assertFalse(events().any { it["serviceId"]?.asInt() == 7 })
    }

    @Test
    fun logoutPublishesAndClearsTheSession() {
        server.logIn(host, "ses203")
        assertEquals("reply logout-session: Ok", host.call(CALLS, "logout-session", null))
        val logout = server.await(host, "session-topic") { it["type"].asText() == "VLO" }!!
        assertEquals("SES203", logout["vehicle"].asText())
        // This is read without waiting, because the VLO already reached the broker, and by then
        // the service's stop is in the output.
        assertTrue(host.output.contains("service stopped: com.garberel.rioapp.driver.services.MQTTService"))
        assertEquals("", KeysManager.GetPlaca())
        assertFalse(MobileStatus.authStatus)
        assertFalse(Utility.isAlarmManagerRuning(host.app))
    }
}
