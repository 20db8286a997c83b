/*
 * Routes incoming MQTT messages for the driver app. One Paho callback object decodes each payload
 * with Jackson by topic: scheduled offers, finances, area offers or answers. It then posts the
 * result on the default EventBus, or brings MainActivity forward first. Call withContext before
 * messages arrive; it stores the context and builds the per-plate topics. The area offer topic is
 * built lazily on the first message matching neither, and an LA answer replaces it. Answers
 * needing attention go through notificationNewService, which posts at once when
 * ForegroundCheckTask returns true and otherwise launches MainActivity and posts a second later.
 */
package com.garberel.rioapp.driver.mqtt

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.garberel.rioapp.driver.MainActivity
import com.garberel.rioapp.driver.enums.TypeAnswer
import com.garberel.rioapp.driver.enums.VehicleStatus
import com.garberel.rioapp.driver.pojo.AnswerPJO
import com.garberel.rioapp.driver.pojo.FinanzaPJO
import com.garberel.rioapp.driver.pojo.OfferPJO
import com.garberel.rioapp.driver.utils.ForegroundCheckTask
import com.garberel.rioapp.driver.utils.GeoReferencia
import com.garberel.rioapp.driver.utils.JSONObjectMapper
import com.garberel.rioapp.driver.utils.Keys
import com.garberel.rioapp.driver.utils.KeysManager
import com.garberel.rioapp.driver.utils.MobileStatus
import com.garberel.rioapp.driver.utils.Utility
import com.crashlytics.android.Crashlytics
import com.fasterxml.jackson.core.type.TypeReference
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutionException
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.greenrobot.eventbus.EventBus

@SuppressLint("StaticFieldLeak")
object MQTTCallback : MqttCallback {

    private var TAG = "MQTTCallback"
    /**
     * Held statically for the process lifetime. Every notification path dereferences it with !!,
     * so a message handled before withContext throws, and the catch in messageArrived logs it and
     * drops the message.
     */
    private var mContext: Context? = null
    /**
     * Null until the first message that matches neither per-plate topic; then it is
     * Keys.OFFER_TOPIC followed by the stored area.
     */
    private var OFFER_AREA_TOPIC: String? = null
    private val bus = EventBus.getDefault()
    /**
     * Until withContext runs, these hold only the base Keys suffixes, so plate-specific messages
     * would not match them.
     */
    private var SCHEDULED_TOPIC = Keys.SCHEDULED_TOPIC
    private var FINANCES_TOPIC = Keys.FINANCES_TOPIC

    /**
     * Returns the same singleton so callers can chain it when registering the callback. Example:
     * with COMPANY_NAME C and plate P, the scheduled topic becomes C + P + Keys.SCHEDULED_TOPIC.
     */
    fun withContext(context: Context): MQTTCallback {
        this.mContext = context
        try {
            // Preferences must have a context before GetPlaca can read the stored plate.
            if (KeysManager.isSharedPreferencesNull())
                KeysManager.SetSharedPreferencesContext(context)

            val placa = KeysManager.GetPlaca()
            SCHEDULED_TOPIC = "${Keys.COMPANY_NAME}$placa${Keys.SCHEDULED_TOPIC}"
            FINANCES_TOPIC = "${Keys.COMPANY_NAME}$placa${Keys.FINANCES_TOPIC}"

        } catch (ex: Exception) {
            // On failure, both topics keep whatever values they had before.
            Log.e(this.TAG, ex.message)
        }
        return this
    }

    /**
     * Matches the topic in a fixed order: scheduled, then finances, then everything else. Any
     * exception, from parsing or a null context, is logged at the end and the message is dropped.
     */
    override fun messageArrived(topic: String?, message: MqttMessage?) {
        Log.d("MQTTCallback", "Topic: $topic Message: ${message?.toString()}")
        try {
            //si el topic es el agendamiento
            if (topic == SCHEDULED_TOPIC) {
                if (message?.payload != null) {
                    // The TypeReference keeps the generic element type, so the JSON array is read
                    // as OfferPJO objects rather than maps.
                    val offers = JSONObjectMapper.objectMapper
                            .readValue<List<OfferPJO>>(message.payload, object : TypeReference<List<OfferPJO>>() {})
                    bus.post(offers)
                }

                //si el topic son las finanzas
            } else if (topic == FINANCES_TOPIC) {
                if (message?.payload != null) {
                    val finanzas = JSONObjectMapper.objectMapper
                            .readValue<List<FinanzaPJO>>(message.payload, object : TypeReference<List<FinanzaPJO>>() {})
                    bus.post(finanzas)
                }
            } else {

                // Built here rather than in withContext, so the area stored in preferences is read
                // at the time of the first message.
                if (OFFER_AREA_TOPIC == null) {
                    if (KeysManager.isSharedPreferencesNull() && mContext != null)
                        KeysManager.SetSharedPreferencesContext(mContext as Context)

                    OFFER_AREA_TOPIC = "${Keys.OFFER_TOPIC}${KeysManager.GetArea()}"

                }

                if (OFFER_AREA_TOPIC == topic) {
                    val offerPJO = JSONObjectMapper.objectMapper.readValue(message!!.payload, OfferPJO::class.java)
                    // OF offers notify only when checkAcceptService passes; otherwise they are
                    // ignored. OFC offers notify when the vehicle matches this plate and are
                    // otherwise posted without launching the activity. SSI, SSACA and SSCA are
                    // accepted but do nothing.
                    when (offerPJO.type) {
                        TypeAnswer.OF.toString() -> {
                            if (checkAcceptService(offerPJO))
                                notificationNewService(mContext!!, offerPJO)
                        }
                        TypeAnswer.OFC.toString() -> {
                            if (offerPJO.vehiculo == KeysManager.GetPlaca())
                                notificationNewService(mContext!!, offerPJO)
                            else
                                bus.post(offerPJO)
                        }
                        TypeAnswer.SSI.toString() -> {
                        }
                        TypeAnswer.SSACA.toString() -> {
                        }
                        TypeAnswer.SSCA.toString() -> {
                        }
                    }
                } else {
                    // Every topic other than the three above is read as an AnswerPJO; a type not
                    // listed below is silently ignored.
                    val answerPJO = JSONObjectMapper.objectMapper
                            .readValue(message?.payload, AnswerPJO::class.java)
                    when (answerPJO.type) {
                        TypeAnswer.LA.toString() -> {
                            // The new area is stored and OFFER_AREA_TOPIC is updated, so later
                            // offers on the new area topic are recognised.
                            KeysManager.SetArea(answerPJO.areaMetropolitana)
                            bus.post(answerPJO)
                            OFFER_AREA_TOPIC = Keys.OFFER_TOPIC + answerPJO.areaMetropolitana
                            KeysManager.SetArea(answerPJO.areaMetropolitana)

                            Log.d(TAG, "L:- LA")
                        }
                        TypeAnswer.SA.toString() -> {
                            notificationNewService(mContext!!, answerPJO)
                            Log.d(TAG, "L:- SA - $message")
                        }
                        TypeAnswer.SRA.toString() -> {
                            // Stores the current time in epoch milliseconds.
                            KeysManager.SetSRA(Date().time)

                            //se guarda el id del conductor si aun no se tiene uno
                            val currentConductorId = KeysManager.GetConductorId()!!
                            // A conductor id is saved only when none is stored yet and the
                            // incoming one is non-empty. A null stored value makes the !! above
                            // throw, which aborts this branch.
                            answerPJO.conductorId?.let {
                                if (currentConductorId.isEmpty() && it.isNotEmpty())
                                    KeysManager.SetConductorId(it)
                            }
                        }
                        TypeAnswer.SC.toString() -> {
                            bus.post(answerPJO)
                            Log.d(TAG, "L:- SC - $message")
                        }
                        TypeAnswer.IM.toString() -> {
                            bus.post(answerPJO)
                            Log.d(TAG, "L:- IM - $message")
                        }

                        // CS both shows a system notification and routes the answer through
                        // notificationNewService.
                        TypeAnswer.CS.toString() -> {
                            notificationNewService(mContext!!, answerPJO)
                            Utility.createNotification(mContext!!, answerPJO.message.toString(), false, Keys.NOTIFICATION_GLOBAL_ID)
                        }

                        TypeAnswer.VP.toString() -> {
                        }
                        TypeAnswer.VD.toString() -> {
                            // Compared case-insensitively: a null message or "ok" causes no
                            // notification.
                            if (answerPJO.message != null && !answerPJO.message!!.lowercase().equals("ok")) {
                                Utility.createNotification(mContext!!, answerPJO.message.toString(), false, Keys.NOTIFICATION_GLOBAL_ID)
                                notificationNewService(mContext!!, answerPJO)
                            }
                        }

                        TypeAnswer.SAC.toString() -> {
                            bus.post(answerPJO)
                            Log.d(TAG, "L:- SAC - $message")
                        }

                        TypeAnswer.CCV.toString() -> {
                            bus.post(answerPJO)
                        }

                        TypeAnswer.UMCV.toString() -> {
                            bus.post(answerPJO)
                        }

                        TypeAnswer.UMRC.toString() -> {
                            bus.post(answerPJO)
                        }

                        TypeAnswer.VRS.toString() -> {
                            bus.post(answerPJO)
                        }

                        TypeAnswer.RP.toString() -> {
                            bus.post(answerPJO)
                        }

                        TypeAnswer.LOGOUT.toString() -> {
                            validateLogout(answerPJO)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "${ex.message} arrived")
        }
    }

    /**
     * Acts only when the answer's IMEI equals the stored one. The message is overwritten so
     * subscribers receive the logout text along with the answer.
     */
    private fun validateLogout(answerPJO: AnswerPJO) {
        try {
            if (answerPJO.imei == KeysManager.GetImei()) {
                val plate = KeysManager.GetPlaca()

                Utility.createNotification(mContext!!, "Sesion terminada otro conductor ingreso con la placa $plate", false, Keys.NOTIFICATION_GLOBAL_ID)
                answerPJO.message = "Sesion terminada otro conductor ingreso con la placa $plate"
                notificationNewService(mContext!!, answerPJO)
            }
        } catch (ex: Exception) {
            Log.d(TAG, "L:- LOGOUT FAIL M - ${ex.message}")

        }
    }

    @Throws(PendingIntent.CanceledException::class)
    private fun notificationNewService(context: Context, answerPJO: Any) {
        try {
            // Failure here is only logged to Crashlytics and does not stop the notification.
            Utility.bugFixGoogleMaps(context)
        } catch (ex: Exception) {
            Crashlytics.log(Log.ERROR, TAG, ex.message)
        }

        var ret = false
        try {
            // get() blocks the MQTT callback thread until the task finishes. Interruption or a
            // task error leaves ret false, so the app is then treated as not in the foreground.
            ret = ForegroundCheckTask().execute(context).get()
        } catch (e: InterruptedException) {
            Log.e(TAG, e.message.toString())
        } catch (e: ExecutionException) {
            Log.e(TAG, e.message.toString())
        }

        if (!ret) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call.
            val contentIntent = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            contentIntent.send(0)

            // The post runs once, 1000 ms after the launch is sent. Cancelling inside run ends the
            // Timer thread after that single run.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    bus.post(answerPJO)
                    timer.cancel()
                }
            }, 1000)
        } else {
            bus.post(answerPJO)
        }
    }

    /**
     * True only when the distance from the stored driver position to the client is within
     * radioBusqueda and the vehicle is AVAILABLE. Example: radius "2.5" and distance 1.8 pass if
     * available. Any null field or unparsable radius returns false.
     */
    private fun checkAcceptService(offer: OfferPJO): Boolean {
        return try {
            offer.radioBusqueda!!.toFloat() >= GeoReferencia.distanceBetweenPoints(
                    KeysManager.GetLatitud()!!,
                    KeysManager.GetLongitud()!!,
                    offer.latitudCliente!!,
                    offer.longitudCliente!!) &&
                    MobileStatus.status == VehicleStatus.AVAILABLE
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Only logs; nothing in this callback reconnects or resubscribes.
     */
    override fun connectionLost(cause: Throwable?) {
        Log.d("MQTTCallback", "connectionLost|conexion is lost: ${cause?.message}")
    }

    /**
     * Only logs the token; this callback keeps no delivery state.
     */
    override fun deliveryComplete(token: IMqttDeliveryToken?) {
        Log.d("MQTTCallback", "deliveryComplete|deliver is complete: ${token?.toString()}")
    }

}
