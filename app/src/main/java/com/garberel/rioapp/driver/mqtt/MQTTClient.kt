/*
 * Keeps one process-wide MQTT session for a plate and an area, built on Paho's MqttAsyncClient,
 * and reports results through success and error lambdas instead of exceptions. The expected order
 * is initialize, then addHandler, then connect, then the subscribe calls once success fires;
 * publish and disconnect come after that. Every method reads and replaces the same client field,
 * and setOptions feeds PLACA and AREA to the subscribe methods as default arguments. Failures are
 * logged to Logcat and Crashlytics, and each error lambda gets a Paho reason code when one is
 * available, otherwise null.
 */
package com.garberel.rioapp.driver.mqtt

import android.util.Log

import com.garberel.rioapp.driver.utils.Keys
import com.garberel.rioapp.driver.utils.KeysManager
import com.crashlytics.android.Crashlytics

import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Being a Kotlin object, all state below is shared by every caller, so calling initialize again
 * replaces the client for everyone.
 */
object MQTTClient {

    /**
     * Stays null until initialize succeeds, and again after setClientNull; methods that use
     * client!! rely on their catch blocks to handle the null case.
     */
    private var client: MqttAsyncClient? = null
    private var mqttCallback: MQTTCallback? = null
    private var PLACA: String? = null
    private var AREA: String? = null
    private var TAG = "MQTTClient"

    fun setOptions(placa: String?, area: String?, callback: MQTTCallback?){
        PLACA = placa
        AREA = area
        mqttCallback = callback
        Log.d(TAG, "setOptions|PLACA:" + PLACA + "|AREA:" + AREA)
    }

    /**
     * Only the callback is checked, so this returns true even when plate and area were passed as
     * null.
     */
    fun isOptionsConfigured(): Boolean{
        var isOptionsConfigured = mqttCallback != null
        Log.d(TAG, "isOptionsConfigured|isOptionsConfigured:" + isOptionsConfigured)
        return isOptionsConfigured
    }

    /**
     * Returns the singleton itself, so the result is never null despite the nullable type.
     */
    fun getInstance(): MQTTClient? {
        Log.d(TAG, "getInstance|success")
        return this
    }

    fun initialize(mqttAndroidClient: MqttAndroidClient) {
        try {
            // The client id is COMPANY_NAME plus the stored plate, so each plate gets its own
            // broker session. MemoryPersistence keeps in-flight QoS state in RAM only, so that
            // state does not survive process death.
            client = MqttAsyncClient(
                Keys.MQTT_BROKER_URL,
                Keys.COMPANY_NAME + KeysManager.GetPlaca(),
                MemoryPersistence()
            )
            Log.d(TAG, "initialize|success")
        }catch (mqttException: MqttException){
            // If construction throws, the previous client value is kept.
            mqttException.printStackTrace()
            Crashlytics.logException(mqttException)
            Log.e(TAG, "initialize|Error: " + mqttException.message)
        }catch (e: Exception){
            e.printStackTrace()
            Crashlytics.logException(e)
            Log.e(TAG, "initialize|Error: " + e.message)
        }
    }

    fun isClientNotNull(): Boolean{
        var isClientNotNull = client != null
        Log.d(TAG, "isClientNotNull|isClientNotNull:" + isClientNotNull)
        return isClientNotNull
    }

    /**
     * Drops the reference without disconnecting; the next initialize creates a fresh client.
     */
    fun setClientNull(){
        client = null
        Log.d(TAG, "setClientNull|success")
    }

    fun startQueueCommunication(mPlaca: String? = PLACA) {
        try {
            // mPlaca defaults to PLACA from setOptions. If it is null, the !! throws before any
            // subscription is made and the catch only logs it. With plate "P1", the topics are
            // <COMPANY_NAME>P1, <COMPANY_NAME>P1-scheduled and <COMPANY_NAME>P1-finances.
            subscribe(Keys.COMPANY_NAME + mPlaca!!, 0)
            subscribe(Keys.COMPANY_NAME + mPlaca + Keys.SCHEDULED_TOPIC, 0)
            subscribe(Keys.COMPANY_NAME + mPlaca + Keys.FINANCES_TOPIC, 0)
            Log.d(TAG, "startQueueCommunication|success")
        }catch (mqttException: MqttException){
            Log.e(TAG, "startQueueCommunication|Error: " + mqttException.message)
            Crashlytics.logException(mqttException)
        }catch (e: Exception){
            Log.e(TAG, "startQueueCommunication|Error: " + e.message)
            Crashlytics.logException(e)
        }
    }

    /**
     * A null area, including the default when setOptions got null, returns silently with no log.
     * With area "A1", the topics are BROADCAST_TOPIC + "A1" and OFFER_TOPIC + "A1".
     */
    fun connectBroadcastOffer(mArea: String? = AREA) {
        if(mArea==null){
            return
        }
        // subscribe catches its own errors, so these handlers see only exceptions thrown outside
        // that call.
        try {
            subscribe(Keys.BROADCAST_TOPIC + mArea, 0)
            subscribe(Keys.OFFER_TOPIC + mArea, 0)
            Log.d(TAG, "connectBroadcastOffer|success")
        }catch (mqttException: MqttException){
            Log.e(TAG, "connectBroadcastOffer|Error: " + mqttException.message)
            Crashlytics.logException(mqttException)
        }catch (e: Exception){
            Log.e(TAG, "connectBroadcastOffer|Error: " + e.message)
            Crashlytics.logException(e)
        }
    }

    fun connect(success: () -> Unit, error: (Int?) -> Unit) {
        try {
            // If the client is already connected, this returns without calling success or error,
            // so callers must not wait on a callback in that case.
            if (client != null && client!!.isConnected) {
                return
            }

            val options = MqttConnectOptions()
            // A persistent session (clean session off) lets the broker keep subscriptions and
            // queued QoS>0 messages for this client id between connections. Automatic reconnect is
            // off, so recovery after a drop is up to the caller.
            options.isCleanSession = false
            options.userName = Keys.MQTT_USERNAME
            options.password = Keys.MQTT_PASSWORD.toCharArray()
            options.isAutomaticReconnect = false
            // A null client throws a NullPointerException here, which the generic catch turns into
            // error(null).
            client!!.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    success.invoke()
                    Log.d(TAG, "connect|success")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    // The reason code is read from the token's exception, so it is null when the
                    // token or its exception is null.
                    error.invoke(asyncActionToken?.exception?.reasonCode)
                    Log.e(TAG, "connect|Failed to connect " + exception?.toString())
                    Crashlytics.logException(exception)
                }
            })
        }catch (mqttException: MqttException){
            error.invoke(null)
            Log.e(TAG, "connect|Error: " + mqttException.message)
            Crashlytics.logException(mqttException)
        }catch (e: Exception){
            error.invoke(null)
            Log.e(TAG, "connect|Error: " + e.message)
            Crashlytics.logException(e)
        }
    }

    /**
     * Subscriptions are asynchronous, and both thrown and asynchronous failures are only logged,
     * so callers get no signal that a topic failed.
     */
    private fun subscribe(topicName: String, qos: Int) {
        try {
            client!!.subscribe(topicName, qos, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "subscribe|Successfully subscribe " + topicName)
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.e(TAG, "subscribe|Failed to subscribe " + exception?.toString())
                    Crashlytics.logException(exception)
                }
            })
        }catch (mqttException: MqttException){
            Log.e(TAG, "subscribe|Error: " + mqttException.message)
            Crashlytics.logException(mqttException)
        }catch (e: Exception){
            Log.e(TAG, "subscribe|Error: " + e.message)
            Crashlytics.logException(e)
        }
    }

    fun publish(topicName: String, qos: Int, payload: ByteArray?, success: () -> Unit, error: (Int?) -> Unit) {
        try {
            val message = MqttMessage(payload)
            // MqttMessage accepts only QoS 0, 1 or 2; other values throw, and the generic catch
            // then reports error(null).
            message.qos = qos
            // Failures thrown here synchronously (no client, not connected) reach the error
            // callback as well as asynchronous ones.
            client!!.publish(topicName, message, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    success.invoke()
                    Log.d(TAG, "publish|Successfully publish")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    error.invoke(asyncActionToken?.exception?.reasonCode)
                    Log.e(TAG, "publish|Failed to publish " + exception?.toString())
                    Crashlytics.logException(exception)
                }
            })
        }catch (mqttException: MqttException){
            // Synchronous Paho failures pass their own reason code, unlike connect, which passes
            // null here.
            error.invoke(mqttException.reasonCode)
            Log.e(TAG, "publish|Error: " + mqttException.message)
            Crashlytics.logException(mqttException)
        }catch (e: Exception){
            error.invoke(null)
            Log.e(TAG, "publish|Error: " + e.message)
            Crashlytics.logException(e)
        }
    }

    fun addHandler(mqttCallback: MQTTCallback) {
        try{
            // The handler is stored on the current client only, so it must be set again after each
            // initialize. The mqttCallback field from setOptions is not used here.
            client!!.setCallback(mqttCallback)
            Log.d(TAG, "addHandler|success")
        }catch (e: Exception){
            e.printStackTrace()
            Log.e(TAG, "addHandler|Error 247: " + e.message)
            Crashlytics.logException(e)
        }

    }

    fun disconnect(success: () -> Unit, error: (Int?) -> Unit) {
        try {
            // With no client, neither callback runs.
            client?.let {
                it.disconnect(null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        success.invoke()
                        Log.d(TAG, "disconnect|Successfully disconnected")
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        error.invoke(asyncActionToken?.exception?.reasonCode)
                        Log.e(TAG, "disconnect|Failed to disconnected " + exception?.toString())
                        Crashlytics.logException(exception)
                    }
                })
            }
        }catch (mqttException: MqttException){
            error.invoke(mqttException.reasonCode)
            Log.e(TAG, "disconnect|Error: " + mqttException.message)
            Crashlytics.logException(mqttException)
        }
    }

    fun isConnected(): Boolean {
        // Null-safe and side-effect free apart from logging, so it is safe to use as a guard
        // before publish or subscribe.
        val isConnected = client != null && client!!.isConnected
        Log.d(TAG, "isConnected|isConnected: " + isConnected)
        return isConnected
    }

}
