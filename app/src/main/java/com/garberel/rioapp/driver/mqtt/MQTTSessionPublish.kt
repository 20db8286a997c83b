/*
 * Publishes the driver's login and logout messages on the session topic. Plate and driver code
 * come from the caller rather than from KeysManager, so the values sent are exactly those passed
 * in.
 */
package com.garberel.rioapp.driver.mqtt

import android.util.Log

import com.garberel.rioapp.driver.enums.MessageType
import com.garberel.rioapp.driver.enums.TopicName
import com.garberel.rioapp.driver.pojo.MessagePJO

object MQTTSessionPublish {

    private var TAG = "MQTTSessionPublish"

    /**
     * Login
     */
    fun login(code: String,
              plate: String,
              imei: String,
              success: (() -> Unit)?,
              error: (() -> Unit)?) {
        val message = MessagePJO()
        message.type = MessageType.VL.toString()
        message.vehicle = plate
        message.driverCode = code
        message.imei = imei
        try {
            // Login also carries the IMEI and passes 40 as the trailing argument; logout omits
            // both.
            MQTTUtils.publishAllMessage(message, TopicName.SESSION_TOPIC, success, error, 40)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "login|Error: " + e.message)
        }

    }

    /**
     * Logout
     */
    fun logout(code: String, plate: String,
               success: (() -> Unit)?,
               error: (() -> Unit)?) {
        // As in login, an exception from the publish call is logged and swallowed, and neither
        // callback is invoked from that catch.
        val message = MessagePJO()
        message.type = MessageType.VLO.toString()
        message.vehicle = plate
        message.driverCode = code
        try {
            MQTTUtils.publishAllMessage(message, TopicName.SESSION_TOPIC, success, error)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "logout|Error: " + e.message)
        }

    }
}
