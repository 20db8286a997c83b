/*
 * Publishes driver telemetry and status notices over MQTT. Most functions here pass no callbacks,
 * but financesList forwards the caller's. reportStatus combines the stored status and coordinates
 * from KeysManager with the speed, heading and previous status held in MobileStatus. The other
 * functions send identity or request messages. Failures are logged, and versionValidate and
 * iAmInPanic also report them to Crashlytics.
 */
package com.garberel.rioapp.driver.mqtt

import android.os.Build
import android.util.Log

import com.garberel.rioapp.driver.enums.MessageType
import com.garberel.rioapp.driver.enums.TopicName
import com.garberel.rioapp.driver.pojo.MessagePJO
import com.garberel.rioapp.driver.utils.KeysManager
import com.garberel.rioapp.driver.utils.MobileStatus
import com.garberel.rioapp.driver.utils.Utility
import com.crashlytics.android.Crashlytics

object MQTTStatusPublish {

    private var TAG = "MQTTStatusPublish"

    /**
     * Manda su status
     */
    fun reportStatus() {
        // The whole message build is inside the try, so a failed lookup or Float cast is logged
        // rather than thrown to the caller, unlike the coordinate reads in the service publishers.
        try {
            val message = MessagePJO()
            message.type = MessageType.VSR.toString()
            message.vehicle = KeysManager.GetPlaca()
            // Both the current and the previous status pass through Utility.getStatus, so the two
            // fields are sent in the same form.
            message.status = Utility.getStatus(KeysManager.GetStatus())
            message.previousStatus = Utility.getStatus(MobileStatus.previousStatus.status)
            message.speed = MobileStatus.speed
            message.heading = MobileStatus.heading
            message.latitude = KeysManager.GetLatitud() as Float
            message.longitude = KeysManager.GetLongitud() as Float
            Log.d("Reportando status: ", message.status + "")
            MQTTUtils.publishAllMessage(message, TopicName.STATUS_TOPIC, null, null, 1)
        } catch (e: Exception) {
            Log.e(TAG, "reportStatus|Error: " + e.message)
        }

    }

    /**
     * Manda su version
     */
    fun versionValidate() {
        val message = MessagePJO()
        message.type = MessageType.VD.toString()
        message.vehicle = KeysManager.GetPlaca()
        message.imei = KeysManager.GetImei()
        message.driverCode = KeysManager.GetCodigoAcceso()
        message.version = "2.3.0"
        message.plataformaCodigo = "ANDROID_DRIVER"

        // The OS is sent as the API level number, e.g. level 30 becomes "30", not a release name.
        message.sistemaOperativo = Build.VERSION.SDK_INT.toString()
        try {
            MQTTUtils.publishAllMessage(message, TopicName.VERSION_TOPIC, null, null, 2)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.e(TAG, "versionValidate|Error: " + e.message)
        }

    }

    /**
     * Manda que esta en panico
     */
    fun iAmInPanic() {
        val message = MessagePJO()
        message.type = MessageType.VPB.toString()
        message.vehicle = KeysManager.GetPlaca()
        try {
            MQTTUtils.publishAllMessage(message, TopicName.PANIC_TOPIC, null, null, 2)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Log.e(TAG, "iAmInPanic|Error: " + e.message)
        }

    }

    fun financesList(success: (() -> Unit)?,
                     error: (() -> Unit)?) {
        try {
            val message = MessagePJO()
            // Only the plate is set; no message type is assigned before publishing to
            // FINANCE_TOPIC.
            message.vehicle = KeysManager.GetPlaca()
            MQTTUtils.publishAllMessage(message, TopicName.FINANCE_TOPIC, success, error, 5)
        } catch (e: Exception) {
            Log.e(TAG, "financesList|Error: " + e.message)
        }

    }
}
