/*
 * Keeps one shared MQTT client ready for the driver app and drives it through connect, subscribe,
 * login, publish and disconnect. validateClientConfig builds and configures the client from the
 * placa and area values that KeysManager stores. The connect callbacks then start queue
 * communication keyed by placa and broadcast offers keyed by area; the login path also sends a
 * login with stored keys. Failed connects that report an already connected client go straight to
 * that step, and a connect in progress retries it once. Publish and disconnect retry through
 * java.util.Timer tasks with a falling attempt count.
 */
package com.garberel.rioapp.driver.mqtt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.garberel.rioapp.driver.enums.TopicName
import com.garberel.rioapp.driver.services.MQTTService
import com.garberel.rioapp.driver.utils.JSONObjectMapper
import com.garberel.rioapp.driver.utils.Keys
import com.garberel.rioapp.driver.utils.KeysManager
import com.garberel.rioapp.driver.utils.Utility
import com.crashlytics.android.Crashlytics
import java.util.Timer
import java.util.TimerTask
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.MqttException

object MQTTUtils {

    private val TAG: String = MQTTUtils::class.java.simpleName

    /**
     * Creates the client only when none exists, passing placa as the MqttAndroidClient client id,
     * and sets options and the handler only once. KeysManager gets the context first because the
     * getters below read its stored preferences. Any exception here is only logged, and the caller
     * goes on to the connect step.
     */
    private fun validateClientConfig(context: Context){
        try{
            Log.d(TAG, "validateClientConfig")
            if(KeysManager.isSharedPreferencesNull())
                KeysManager.SetSharedPreferencesContext(context)
            val placa = KeysManager.GetPlaca()
            val idArea = KeysManager.GetArea()
            if(!MQTTClient.isClientNotNull())
                MQTTClient.initialize(MqttAndroidClient(context, Keys.MQTT_BROKER_URL, placa))
            if(!MQTTClient.isOptionsConfigured()){
                MQTTClient.setOptions(placa, idArea.toString(),
                    MQTTCallback.withContext(context))
                MQTTClient.addHandler(MQTTCallback.withContext(context))
            }
        }catch(e: Exception){
            Log.e(TAG, "validateClientConfig|Error: ${e.message}")
        }
    }

    /**
     * Connects when needed and runs initQOSubscription from the connect success callback. If the
     * client is already connected, it repeats the subscription only when isReconnect is true, so a
     * plain call on a live connection does nothing more.
     */
    fun validateClientConnected(context: Context, isReconnect: Boolean = false){
        try{
            Log.d(TAG, "validateClientConnected")
            validateClientConfig(context)
            if(!MQTTClient.isConnected())
                MQTTClient.connect({ initQOSubscription() }, { errorCode: Int? ->
                    errorValidateConnection(errorCode) })
            else if(isReconnect)
                initQOSubscription()
        }catch(e: Exception){
            Log.e(TAG, "validateClientConnected|Error: ${e.message}")
        }
    }

    fun initQOSubscription(){
        try{
            Log.d(TAG, "initQOSubscription")
            // A missing placa makes !! throw, which the catch below logs, so neither step runs and
            // no caller is told.
            MQTTClient.startQueueCommunication(KeysManager.GetPlaca()!!)
            MQTTClient.connectBroadcastOffer(KeysManager.GetArea().toString())
        }catch(e: Exception){
            Log.e(TAG, "initQOSubscription|Error: ${e.message}")
        }
    }

    private fun errorValidateConnection(errorCode: Int?){
        try{
            Log.d(TAG, "errorValidateConnection|errorCode:$errorCode")
            // toShort keeps only the low 16 bits, so a code of 97636 would also match
            // REASON_CODE_CLIENT_CONNECTED (32100). A null code falls to else.
            when(errorCode?.toShort()){
                MqttException.REASON_CODE_CLIENT_CONNECTED -> {
                    initQOSubscription()
                }
                MqttException.REASON_CODE_CONNECT_IN_PROGRESS -> {
                    //reintentar la suscripción tras una espera
                    Timer().schedule(object: TimerTask() {
                        override fun run() { initQOSubscription() }
                    }, 2000)
                }
                else -> print(errorCode)
            }
        }catch(e: Exception){
            Log.e(TAG, "errorValidateConnection|Error: ${e.message}")
        }
    }

    /**
     * Follows the same flow as validateClientConnected, but when the client is already connected
     * it always goes on to login. It passes success and error through so the caller hears the
     * outcome of either the login or a failed connect.
     */
    fun initClientMqttConnectionLogin(context: Activity, success: (() -> Unit)?, error: (() -> Unit)?){
        try{
            Log.d(TAG, "initClientMqttConnectionLogin")
            validateClientConfig(context)
            if(!MQTTClient.isConnected())
                MQTTClient.connect({ initQOSubscriptionLogin( success, error ) }, { errorCode: Int? ->
                    errorValidateConnectionLogin(errorCode, context, success, error) })
            else
                initQOSubscriptionLogin(success, error)
        }catch(e: Exception){
            Log.e(TAG, "initClientMqttConnectionLogin|Error: ${e.message}")
        }
    }

    /**
     * If a key is missing, the exception is caught before login and error is invoked.
     */
    private fun initQOSubscriptionLogin(success: (() -> Unit)?, error: (() -> Unit)?){
        try{
            Log.d(TAG, "initQOSubscriptionLogin")
            MQTTClient.startQueueCommunication(KeysManager.GetPlaca()!!)
            // The placa value is read a second time for the login. success and error are handed to
            // login here; this method invokes error itself only from the catch below.
            MQTTSessionPublish.login(KeysManager.GetCodigoAcceso()!!, KeysManager.GetPlaca()!!,
                KeysManager.GetImei()!!, success, error)
        }catch(e: Exception){
            Crashlytics.logException(e)
            Log.e(TAG, "initQOSubscriptionLogin|Error: ${e.message}")
            error?.invoke()
        }
    }

    private fun errorValidateConnectionLogin(errorCode: Int?, context: Activity, success: (() -> Unit)?, error: (() -> Unit)?){
        try{
            Log.d(TAG, "errorValidateConnectionLogin")
            // Codes are matched on their low 16 bits, as in errorValidateConnection. Unlike there,
            // a null or unmatched code invokes error, so the login caller learns of the failure.
            when(errorCode?.toShort()){
                MqttException.REASON_CODE_CLIENT_CONNECTED -> {
                    initQOSubscriptionLogin(success, error)
                }
                MqttException.REASON_CODE_CONNECT_IN_PROGRESS -> {
                    // Only one delayed retry is made. If a key is still missing then, the catch in
                    // initQOSubscriptionLogin invokes error.
                    Timer().schedule(object: TimerTask() {
                        override fun run() { initQOSubscriptionLogin(success, error) }
                    }, 2000)
                }
                else -> {
                    print(errorCode)
                    error?.invoke()
                }
            }
        }catch(e: Exception){
            Log.e(TAG, "errorValidateConnectionLogin|Error: ${e.message}")
        }
    }

    /**
     * The default intentos of 2 allows tries at 2, 1 and 0, and the call with -1 invokes error.
     * Example: if the client stays disconnected, the calls at about 0, 1 and 2 seconds each
     * reschedule, and the call at about 3 seconds invokes error.
     */
    fun publishAllMessage(message: Any, topicName: TopicName, success: (() -> Unit)?, error: (() -> Unit)?, intentos: Int = 2){
        try{
            Log.d(TAG, "publishAllMessage|intentos:$intentos")
            if(intentos < 0 ){
                error?.invoke()
                return
            }
            if(MQTTClient.isConnected())
                // QoS 0 is requested, and the message is serialized again on every try. A failed
                // publish waits one second before the next attempt, just like the disconnected
                // branch below.
                MQTTClient.publish(
                    topicName.toString(),
                    0, JSONObjectMapper.serialize(message)?.toByteArray(),
                    { success?.invoke() }, {
                        Timer().schedule(object: TimerTask() {
                            override fun run() {
                                publishAllMessage(message, topicName, success, error, intentos - 1)
                            }
                        }, 1000)
                    })
            else
                Timer().schedule(object: TimerTask() {
                    override fun run() {
                        publishAllMessage(message, topicName, success, error, intentos - 1)
                    }
                }, 1000)
        }catch (e: MqttException){
            Log.e(TAG, "publishAllMessage|Error: ${e.message}")
            error?.invoke()
        }
    }

    /**
     * The default intentos of 3 gives up to four disconnect tries 400 ms apart before error. The
     * count check sits outside the try, so a spent count returns without touching the client.
     */
    fun disconnectAsync(intentos: Int = 3, success: (() -> Unit)?, error: (() -> Unit)?){
        if(intentos < 0){
            error?.invoke()
            return
        }
        try{
            MQTTClient.disconnect({
                success?.invoke()
                Log.d(TAG, "disconnectAsync|success")
            },
            { errorCode: Int? ->
                Log.e(TAG, "disconnectAsync|error:$errorCode")
                when(errorCode?.toShort()){
                    // An already disconnected client counts as a successful disconnect.
                    MqttException.REASON_CODE_CLIENT_ALREADY_DISCONNECTED -> {
                        success?.invoke()
                    }
                    else -> {
                        Timer().schedule(object: TimerTask() {
                            override fun run() { disconnectAsync(intentos - 1, success, error) }
                        }, 400)
                    }
                }
            })
        }catch (e: MqttException){
            error?.invoke()
            Log.e(TAG, "disconnectAsync|Error: ${e.message}")
        }
    }

    /**
     * Stops the app's own MQTTService only when Utility reports it running.
     */
    fun stopMQTTService(context: Context){
        try{
            Log.d(TAG, "stopMQTTService")
            if(!Utility.isServiceRunning(MQTTService::class.java.name, context))
                return
            context.stopService(Intent(context, MQTTService::class.java))
        }catch(e: Exception){
            Log.e(TAG, "stopMQTTService|Error: ${e.message}")
        }
    }

    /**
     * Targets the Paho library's MqttService, a separate class from the app's MQTTService stopped
     * by stopMQTTService.
     */
    fun stopMqttServiceDisconnected(context: Context){
        try{
            Log.d(TAG, "stopMqttServiceDisconnected")
            if(!Utility.isServiceRunning(MqttService::class.java.name, context))
                return
            context.stopService(Intent(context, MqttService::class.java))
        }catch(e: Exception){
            Log.e(TAG, "stopMqttServiceDisconnected|Error: ${e.message}")
        }
    }
}
