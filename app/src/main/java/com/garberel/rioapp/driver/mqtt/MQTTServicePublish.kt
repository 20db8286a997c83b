/*
 * Builds and publishes the driver's outgoing service messages over MQTT. Each function fills a
 * fresh MessagePJO or ChatDTO with the vehicle plate from KeysManager plus fields for its
 * operation; acceptOffer is the exception and fills the caller's OfferPJO instead. The message
 * then goes to MQTTUtils.publishAllMessage with a topic and the caller's success and error
 * callbacks. The functions keep no state of their own and read KeysManager at call time, so the
 * plate and coordinates are whatever was stored last. If the publish call throws, the exception is
 * printed and logged under TAG, and that catch invokes neither callback.
 */
package com.garberel.rioapp.driver.mqtt

import android.util.Log

import com.garberel.rioapp.driver.enums.CancelReason
import com.garberel.rioapp.driver.enums.MessageType
import com.garberel.rioapp.driver.enums.ServiceAcceptanceType
import com.garberel.rioapp.driver.enums.ServiceAnswerType
import com.garberel.rioapp.driver.enums.ServiceOperationType
import com.garberel.rioapp.driver.enums.TopicName
import com.garberel.rioapp.driver.enums.TypeAnswer
import com.garberel.rioapp.driver.pojo.ChatDTO
import com.garberel.rioapp.driver.pojo.MessagePJO
import com.garberel.rioapp.driver.pojo.OfferPJO
import com.garberel.rioapp.driver.utils.KeysManager

object MQTTServicePublish {

    /**
     * Log tag that starts every error line this object writes; each line also names its function,
     * e.g. "startService|Error: ...".
     */
    private var TAG = "MQTTServicePublish"

    /**
     * Iniciar Servicio
     */
    fun startService(serviceId: Long, success: (() -> Unit)?, error: (() -> Unit)?) {
        // Type VSM with operation INICIAR on the service management topic. finishService,
        // postponeService and cancelService build the same shape and differ only in the operation
        // and at most one extra field.
        val message = MessagePJO()
        message.type = MessageType.VSM.toString()
        message.vehicle = KeysManager.GetPlaca()
        message.serviceOperation = ServiceOperationType.INICIAR.toString()
        message.serviceId = serviceId
        // The stored coordinates are cast to Float here, before the try, so a failure from
        // KeysManager or from the cast reaches the caller instead of being logged.
        message.latitude = KeysManager.GetLatitud() as Float
        message.longitude = KeysManager.GetLongitud() as Float
        try {
            MQTTUtils.publishAllMessage(message, TopicName.SERVICE_MANAGEMENT_TOPIC, success, error)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "startService|Error: " + e.message)
        }

    }

    /**
     * Finalizar Servicio
     */
    fun finishService(serviceId: Long, success: (() -> Unit)?, error: (() -> Unit)?) {
        val message = MessagePJO()
        message.type = MessageType.VSM.toString()
        message.vehicle = KeysManager.GetPlaca()
        message.serviceOperation = ServiceOperationType.FINALIZAR.toString()
        message.serviceId = serviceId
        message.latitude = KeysManager.GetLatitud() as Float
        message.longitude = KeysManager.GetLongitud() as Float
        try {
            MQTTUtils.publishAllMessage(message, TopicName.SERVICE_MANAGEMENT_TOPIC, success, error)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "finishService|Error: " + e.message)
        }

    }

    /**
     * Calcular tarifa final del servicio
     */
    fun calculateTarf(serviceId: Long, messagePJO: MessagePJO?, success: (() -> Unit)?, error: (() -> Unit)?) {
        val message = MessagePJO()
        // Type VSR with operation FINALIZAR, sent to RATE_TOPIC; finishService sends FINALIZAR as
        // type VSM on the service management topic instead, so the two calls go to different
        // topics.
        message.type = MessageType.VSR.toString()
        message.vehicle = KeysManager.GetPlaca()
        message.serviceOperation = ServiceOperationType.FINALIZAR.toString()
        message.serviceId = serviceId
        message.latitude = KeysManager.GetLatitud() as Float
        message.longitude = KeysManager.GetLongitud() as Float
        // Distance and time are copied only when messagePJO and its distance are both non-null,
        // and time is copied along with it even if time is null. With messagePJO = null, the
        // message goes out without either field.
        if (messagePJO?.distance != null) {
            message.distance = messagePJO.distance
            message.time = messagePJO.time
        }
        try {
            MQTTUtils.publishAllMessage(message, TopicName.RATE_TOPIC, success, error)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "calculateTarf|Error: " + e.message)
        }

    }

    /**
     * Postponer Servicio
     */
    fun postponeService(time: Int, serviceId: Long, success: (() -> Unit)?, error: (() -> Unit)?) {
        val message = MessagePJO()
        message.type = MessageType.VSM.toString()
        message.vehicle = KeysManager.GetPlaca()
        message.serviceOperation = ServiceOperationType.POSPONER.toString()
        message.serviceId = serviceId
        message.latitude = KeysManager.GetLatitud() as Float
        message.longitude = KeysManager.GetLongitud() as Float
        // The postpone amount is sent as the caller's Int unchanged; no range check is applied, so
        // 0 or a negative value is published as given.
        message.servicePostponeTime = time
        try {
            MQTTUtils.publishAllMessage(message, TopicName.SERVICE_MANAGEMENT_TOPIC, success, error)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "postponeService|Error: " + e.message)
        }

    }

    /**
     * Cancelar Servicio
     */
    fun cancelService(reason: CancelReason, serviceId: Long, success: (() -> Unit)?, error: (() -> Unit)?) {
        val message = MessagePJO()
        message.type = MessageType.VSM.toString()
        message.vehicle = KeysManager.GetPlaca()
        message.serviceOperation = ServiceOperationType.CANCELAR.toString()
        message.serviceId = serviceId
        // The reason sent is the enum's reason property rendered as text, not the name of the enum
        // constant.
        message.serviceCancelReason = reason.reason.toString()
        message.latitude = KeysManager.GetLatitud() as Float
        message.longitude = KeysManager.GetLongitud() as Float
        try {
            MQTTUtils.publishAllMessage(message, TopicName.SERVICE_MANAGEMENT_TOPIC, success, error)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "cancelService|Error: " + e.message)
        }

    }

    /**
     * Answers an assignment with ACEPTADO on the assignment topic and, unlike the service
     * management calls, sends no coordinates. rejectService and rejectServiceByTime differ only in
     * the answer value.
     */
    fun acceptService(serviceId: Long, success: (() -> Unit)?, error: (() -> Unit)?) {
        val message = MessagePJO()
        message.type = MessageType.VSAA.toString()
        message.vehicle = KeysManager.GetPlaca()
        message.serviceId = serviceId
        message.serviceAssignmentAnswer = ServiceAnswerType.ACEPTADO.toString()
        message.serviceAcceptanceType = ServiceAcceptanceType.ASIGNACION.toString()
        try {
            MQTTUtils.publishAllMessage(message, TopicName.SERVICE_ASIGNMENT_TOPIC, success, error)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "acceptService|Error: " + e.message)
        }

    }

    fun acceptOffer(offerPJO: OfferPJO, success: (() -> Unit)?, error: (() -> Unit)?) {
        // Mutates the caller's OfferPJO in place, so after this call the caller's object carries
        // type OFA, the plate and zeroed acceptance coordinates.
        offerPJO.type = TypeAnswer.OFA.toString()
        offerPJO.vehiculo = KeysManager.GetPlaca()
        // The acceptance coordinates are fixed at 0f rather than read from KeysManager.
        offerPJO.latitudAceptacion = 0f
        offerPJO.longitudAceptacion = 0f
        try {
            MQTTUtils.publishAllMessage(offerPJO, TopicName.OFFER_TOPIC, success, error)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "acceptOffer|Error: " + e.message)
        }

    }

    fun rejectService(serviceId: Long, success: (() -> Unit)?, error: (() -> Unit)?) {
        val message = MessagePJO()
        message.type = MessageType.VSAA.toString()
        message.vehicle = KeysManager.GetPlaca()
        message.serviceId = serviceId
        message.serviceAssignmentAnswer = ServiceAnswerType.RECHAZADO.toString()
        message.serviceAcceptanceType = ServiceAcceptanceType.ASIGNACION.toString()
        try {
            MQTTUtils.publishAllMessage(message, TopicName.SERVICE_ASIGNMENT_TOPIC, success, error)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "rejectService|Error: " + e.message)
        }

    }

    fun rejectServiceByTime(serviceId: Long, success: (() -> Unit)?, error: (() -> Unit)?) {
        val message = MessagePJO()
        message.type = MessageType.VSAA.toString()
        message.vehicle = KeysManager.GetPlaca()
        message.serviceId = serviceId
        message.serviceAssignmentAnswer = ServiceAnswerType.RECHAZADO_POR_TIEMPO.toString()
        message.serviceAcceptanceType = ServiceAcceptanceType.ASIGNACION.toString()
        try {
            // Among the assignment answers, only this one passes the trailing integer argument,
            // here 1; acceptService and rejectService omit it.
            MQTTUtils.publishAllMessage(message, TopicName.SERVICE_ASIGNMENT_TOPIC, success, error, 1)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "rejectServiceByTime|Error: " + e.message)
        }

    }

    fun sendMessage(serviceId: Long, message: String, success: (() -> Unit)?, error: (() -> Unit)?) {

        // Chat text is sent as a ChatDTO rather than a MessagePJO, carrying the plate and service
        // id; the message string goes out unmodified, an empty one included.
        val content = ChatDTO()
        content.vehicle = KeysManager.GetPlaca()
        content.message = message
        content.serviceId = serviceId
        try {
            MQTTUtils.publishAllMessage(content, TopicName.CHAT_TOPIC, success, error, 4)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "sendMessage|Error: " + e.message)
        }

    }

    fun sendMessageService(serviceId: Long, success: (() -> Unit)?, error: (() -> Unit)?) {
        val message = MessagePJO()
        // Type VN on NEAR_TOPIC carries only the plate and service id; no text is attached.
        message.type = MessageType.VN.toString()
        message.vehicle = KeysManager.GetPlaca()
        message.serviceId = serviceId
        try {
            MQTTUtils.publishAllMessage(message, TopicName.NEAR_TOPIC, success, error, 5)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "sendMessageService|Error: " + e.message)
        }

    }

    fun callServiceUser(serviceId: Long, success: (() -> Unit)?, error: (() -> Unit)?) {
        val message = MessagePJO()
        message.type = MessageType.VCUM.toString()
        message.vehicle = KeysManager.GetPlaca()
        message.serviceId = serviceId
        // Status is the literal "CALL"; callRejectServiceUser sends the same message with
        // "REJECTEDCALL", and that string is the only field that tells the two events apart.
        message.status= "CALL"
        try {
            MQTTUtils.publishAllMessage(message, TopicName.CALL_TOPIC, success, error, 5)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "callServiceUser|Error: " + e.message)
        }
    }

    fun callRejectServiceUser(serviceId: Long, success: (() -> Unit)?, error: (() -> Unit)?) {
        val message = MessagePJO()
        message.type = MessageType.VCUM.toString()
        message.vehicle = KeysManager.GetPlaca()
        message.serviceId = serviceId
        message.status= "REJECTEDCALL"
        try {
            MQTTUtils.publishAllMessage(message, TopicName.CALL_TOPIC, success, error, 5)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "callRejectServiceUser|Error: " + e.message)
        }
    }

}
