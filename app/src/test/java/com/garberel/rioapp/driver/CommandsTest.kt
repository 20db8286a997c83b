/*
 * Checks the driver's commands end to end. Each call on the call channel is traced to the JSON the
 * server receives on a topic, to KeysManager's stored values, or to the activities, toasts and
 * vibrations the host records. Tests that publish log a plate in first. The finish test begins
 * with no client, so the finish is kept and sent only after login. The last two tests need no
 * broker and check settings, MobileStatus's fallback and the device helpers.
 */
package com.garberel.rioapp.driver

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.garberel.rioapp.driver.AndroidHost.Companion.CALLS
import com.garberel.rioapp.driver.enums.VehicleStatus
import com.garberel.rioapp.driver.mqtt.MQTTClient
import com.garberel.rioapp.driver.utils.KeysManager
import com.garberel.rioapp.driver.utils.MobileStatus
import com.garberel.rioapp.driver.utils.Utility
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The driver's commands, status, settings and device helpers. */
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    private val host = AndroidHost().start()
    private val server = DispatchServer()

    @After
    fun close() {
        host.close()
        server.close()
    }

    @Test
    fun assignmentAnswersArePublishedOnlyWithAServiceId() {
        server.logIn(host, "cmd301")
        // Without a serviceId the call still replies ok but publishes nothing, which is why three
        // answers are expected from four calls.
        assertEquals("reply accept-service: ok", host.call(CALLS, "accept-service", emptyMap<String, Any>()))
        host.call(CALLS, "accept-service", mapOf("serviceId" to 101))
        host.call(CALLS, "reject-service", mapOf("serviceId" to 102))
        host.call(CALLS, "reject-service-by-time", mapOf("serviceId" to 103))
        assertTrue(host.await { server.on("service-asignment-topic").size == 3 })
        val answers = server.on("service-asignment-topic").map {
            "${it["type"].asText()} ${it["vehicle"].asText()} ${it["serviceId"]} ${it["serviceAssignmentAnswer"].asText()} ${it["serviceAcceptanceType"].asText()}"
        }
        // Answers keep call order, each call gives its own answer, and all three share the
        // ASIGNACION acceptance type.
        assertEquals(listOf("VSAA CMD301 101 ACEPTADO ASIGNACION", "VSAA CMD301 102 RECHAZADO ASIGNACION",
            "VSAA CMD301 103 RECHAZADO_POR_TIEMPO ASIGNACION"), answers)
    }

    @Test
    fun serviceOperationsCarryTheStoredPosition() {
        server.logIn(host, "cmd302")
        // The fix is stored first, so every management message below carries its coordinates.
        host.location(4.61, -74.08, 0f)
        host.call(CALLS, "start-service", mapOf("serviceId" to 201))
        host.call(CALLS, "postpone-service", mapOf("serviceId" to 201, "time" to 15))
        host.call(CALLS, "cancel-service", mapOf("serviceId" to 201))
        host.call(CALLS, "finish-service", mapOf("serviceId" to 201))
        // calculate-rate publishes to rate-topic with operation FINALIZAR, so the management topic
        // gets four messages from five calls.
        host.call(CALLS, "calculate-rate", mapOf("serviceId" to 201, "distance" to 3500, "time" to 900))
        val rate = server.await(host, "rate-topic")!!
        assertEquals("VSR CMD302 201 FINALIZAR 3500 900",
            "${rate["type"].asText()} ${rate["vehicle"].asText()} ${rate["serviceId"]} ${rate["serviceOperation"].asText()} ${rate["distance"]} ${rate["time"]}")
        assertTrue(host.await { server.on("service-management-topic").size == 4 })
        val operations = server.on("service-management-topic").map {
            "${it["type"].asText()} ${it["serviceOperation"].asText()} ${it["latitude"].floatValue()} ${it["longitude"].floatValue()} " +
                    "${it["servicePostponeTime"]} ${it["serviceCancelReason"].asText()}"
        }
        // Only POSPONER carries the postpone time and only CANCELAR a cancel reason; in the other
        // messages these fields come out null.
        assertEquals(listOf("VSM INICIAR 4.61 -74.08 null null", "VSM POSPONER 4.61 -74.08 15 null",
            "VSM CANCELAR 4.61 -74.08 null 2", "VSM FINALIZAR 4.61 -74.08 null null"), operations)
        // The finish went out, so no service id is left pending.
        assertEquals(0L, KeysManager.GetServiceIdFinalize())
    }

    @Test
    fun finishThatCannotBeSentIsKeptAndSentByTheService() {
        var failed = false
        // The failure callback has already run when publish returns, since the assertion follows
        // at once.
        MQTTClient.publish("service-management-topic", 0, "{}".toByteArray(), {}, { failed = true }) // no client yet
        assertTrue(failed)
        host.call(CALLS, "finish-service", mapOf("serviceId" to 202))
        // With nothing connected, finish-service keeps the id as pending instead of dropping it.
        assertTrue(host.await(8000) { KeysManager.GetServiceIdFinalize() == 202L })
        server.logIn(host, "cmd303")
        // Once a plate is logged in, the pending finish is published; it is matched here by its
        // serviceId.
        val finish = server.await(host, "service-management-topic") { it["serviceId"].asInt() == 202 }!!
        assertEquals("FINALIZAR", finish["serviceOperation"].asText())
        // After it is sent, the pending id is cleared back to 0.
        assertTrue(host.await { KeysManager.GetServiceIdFinalize() == 0L })
    }

    @Test
    fun offerChatCallsPanicAndFinancesArePublished() {
        server.logIn(host, "cmd304")
        val offer = mapOf("serviceId" to 301, "type" to "OF", "latitudAceptacion" to 4.6, "longitudAceptacion" to -74.0)
        host.call(CALLS, "accept-offer", mapOf("offer" to offer))
        // A string where a map is expected makes the call answer with an error whose message
        // starts with Error.
        assertTrue(host.call(CALLS, "accept-offer", mapOf("offer" to "no offer")).startsWith("error accept-offer: Error"))
        host.call(CALLS, "send-message", mapOf("serviceId" to 301, "message" to "Voy en camino"))
        host.call(CALLS, "send-message-near", mapOf("serviceId" to 301))
        host.call(CALLS, "call-user", mapOf("serviceId" to 301))
        host.call(CALLS, "call-user-reject", mapOf("serviceId" to 301))
        assertEquals("reply driver-panic: Ok", host.call(CALLS, "driver-panic", null))
        host.call(CALLS, "finance-list", null)

        val accepted = server.await(host, "offer-topic")!!
        assertEquals("OFA CMD304 301 0.0 0.0", "${accepted["type"].asText()} ${accepted["vehiculo"].asText()} " +
                "${accepted["serviceId"]} ${accepted["latitudAceptacion"]} ${accepted["longitudAceptacion"]}")
        val chat = server.await(host, "chat-topic")!!
        assertEquals("CMD304 301 Voy en camino", "${chat["vehicle"].asText()} ${chat["serviceId"]} ${chat["message"].asText()}")
        assertEquals("VN", server.await(host, "near-topic")!!["type"].asText())
        assertTrue(host.await { server.on("call-topic").size == 2 })
        // call-user and call-user-reject publish CALL and REJECTEDCALL on the same topic, in call
        // order.
        assertEquals(listOf("VCUM CALL", "VCUM REJECTEDCALL"), server.on("call-topic").map { "${it["type"].asText()} ${it["status"].asText()}" })
        assertEquals("VPB", server.await(host, "panic-topic") { it["vehicle"].asText() == "CMD304" }!!["type"].asText())
        server.await(host, "finance-topic") { it["vehicle"].asText() == "CMD304" }!!
        // A list published on the plate's finances topic reaches Dart as an event, with absent
        // fields filled in as null.
        server.publish("CMD304-finances", """[{"tipo":"PAGO","valor":1200}]""")
        host.awaitOutput("""event: [{"tipo":"PAGO","valor":1200,"descripcion":null,"fecha":null}]""")
    }

    @Test
    fun statusAndSettingsAreStored() {
        assertEquals("reply change-status: ok", host.call(CALLS, "change-status", mapOf("status" to 8)))
        // The first change has no earlier status, so the previous status reads 0.
        assertEquals(8, KeysManager.GetStatus())
        assertEquals(0, KeysManager.GetPreviousStatus())
        // A missing status fails with an error and leaves the stored 8 in place.
        assertEquals("error change-status: error null", host.call(CALLS, "change-status", emptyMap<String, Any>()))
        assertEquals(8, KeysManager.GetStatus())
        host.call(CALLS, "alert-velocity", mapOf("valor" to true))
        host.call(CALLS, "velocity_of_alert", mapOf("valor" to 40))
        host.call(CALLS, "init-boot", mapOf("value" to true))
        assertTrue(KeysManager.GetAlertVelocity())
        assertEquals(40, KeysManager.GetVelocityOfAlert())
        assertTrue(KeysManager.GetInitBoot()!!)

        host.newProcess() // before KeysManager has its preferences, MobileStatus falls back, not throws
        MobileStatus.setStatus(VehicleStatus.SUSPENDED)
        // SUSPENDED is not kept without preferences, so the status reads back as AVAILABLE, while
        // authStatus holds what was set.
        assertEquals(VehicleStatus.AVAILABLE, MobileStatus.status)
        MobileStatus.setAuthStatus(true)
        assertTrue(MobileStatus.authStatus)
    }

    @Test
    fun deviceHelpersAnswerWithTheirValuesAndIntents() {
        // This package is given a launcher activity so launch-app and navigation find it
        // installed; the other package used below is not.
        val maps = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        shadowOf(host.app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(host.app.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        host.location(4.61, -74.08, 0f)

        // The reply is JSON after its prefix; under Robolectric its type is NETWORK_PROVIDER, with
        // mobile data on and Wi-Fi off.
        val network = ObjectMapper().readTree(host.call(CALLS, "network-status", null).removePrefix("reply network-status: "))
        assertEquals("NETWORK_PROVIDER true false", "${network["type"].asText()} ${network["statusMobile"]} ${network["statusWifi"]}")
        // last-location answers with the coordinates that the host's fix has just stored.
        assertEquals("""reply last-location: {"latitude":4.61,"longitude":-74.08}""", host.call(CALLS, "last-location", null))
        assertEquals("reply turn-on-gps: OK", host.call(CALLS, "turn-on-gps", null))
        host.call(CALLS, "vibrate-service", mapOf("time" to 500))
        host.awaitOutput("vibration: 500 ms")
        host.call(CALLS, "show-toas", mapOf("message" to "Hola"))
        host.awaitOutput("toast: Hola")
        // A package with no launchable activity sends the user to its store details page instead.
        host.call(CALLS, "launch-app", mapOf("app" to "com.waze"))
        host.awaitOutput("activity: action=android.intent.action.VIEW data=market://details?id=com.waze")
        host.call(CALLS, "launch-app", mapOf("app" to "com.google.android.apps.maps"))
        host.awaitOutput("activity: action=android.intent.action.MAIN component=com.google.android.maps.MapsActivity")
        host.call(CALLS, "navigation-maps", mapOf("map" to "GOOGLE_MAPS", "latitud" to 4.6, "longitud" to -74.0))
        host.awaitOutput("activity: action=android.intent.action.VIEW data=google.navigation:q=4.6,-74.0")
        host.call(CALLS, "navigation-maps", mapOf("map" to "WAZE", "latitud" to 4.6, "longitud" to -74.0))
        // WAZE navigation ends on the same store intent, since that package is still not
        // installed, so the line now appears twice.
        assertEquals(2, host.output.count { it == "activity: action=android.intent.action.VIEW data=market://details?id=com.waze" })
        host.call(CALLS, "share-content", mapOf("title" to "Viaje", "content" to "Voy en camino"))
        // Sharing wraps a SEND intent in a chooser; the host's describe prints the inner intent in
        // brackets.
        host.awaitOutput("activity: action=android.intent.action.CHOOSER extras={android.intent.extra.INTENT=[action=android.intent.action.SEND " +
                "extras={android.intent.extra.SUBJECT=Viaje, android.intent.extra.TEXT=Voy en camino}], android.intent.extra.TITLE=Viaje}")
        host.call(CALLS, "go-home", null)
        // go-home starts a MAIN intent with no component or extras.
        host.awaitOutput("activity: action=android.intent.action.MAIN")
        // With no keyguard the device counts as locked only while the screen is off.
        assertFalse(Utility.isDeviceLocked(host.app))
        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        assertTrue(Utility.isDeviceLocked(host.app))
    }
}
