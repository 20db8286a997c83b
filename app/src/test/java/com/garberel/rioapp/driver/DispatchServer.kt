package com.garberel.rioapp.driver

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garberel.rioapp.driver.AndroidHost.Companion.CALLS
import com.garberel.rioapp.driver.utils.Keys
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Plays the dispatch server on the broker that the app's keys name: it records every message on
 * the broker and publishes the server's messages. Topics are given without the company name.
 */
class DispatchServer : AutoCloseable {
    private val messages = CopyOnWriteArrayList<Pair<String, String>>()
    private val client = MqttClient(Keys.MQTT_BROKER_URL, "dispatch-" + System.nanoTime(), MemoryPersistence())

    init {
        client.connect()
        client.subscribe("#", IMqttMessageListener { topic, message -> messages.add(topic to String(message.payload)) })
    }

    fun publish(topic: String, payload: String, retained: Boolean = false) =
        client.publish(Keys.COMPANY_NAME + topic, payload.toByteArray(), 0, retained)

    /** What reached the broker on the topic so far, as JSON. */
    fun on(topic: String): List<JsonNode> =
        messages.filter { it.first == Keys.COMPANY_NAME + topic }.map { ObjectMapper().readTree(it.second) }

    /** The latest message on the topic that matches, waiting for it while the host runs. */
    fun await(host: AndroidHost, topic: String, millis: Long = 5000, match: (JsonNode) -> Boolean = { true }): JsonNode? {
        var found: JsonNode? = null
        host.await(millis) { found = on(topic).lastOrNull(match); found != null }
        return found
    }

    /** Dart's init-service, then the server's LA answer once the login (VL) arrives. */
    fun logIn(host: AndroidHost, plate: String, area: Int = 5) {
        host.call(CALLS, "init-service", mapOf("placa" to plate, "imei" to IMEI, "codigo" to CODE))
        host.listen()
        await(host, "session-topic") { it["type"].asText() == "VL" && it["vehicle"].asText() == plate.uppercase() }!!
        publish(plate.uppercase(), """{"type":"LA","auth":true,"areaMetropolitana":$area}""")
        await(host, "status-topic") { it["vehicle"].asText() == plate.uppercase() }!!
        host.await(500) { false } // the area's subscriptions go out beside the first status report
    }

    override fun close() {
        client.disconnect()
        client.close()
    }

    companion object {
        const val IMEI = "356938035643809"
        const val CODE = "1234"
    }
}
