/*
 * Turns Flutter method-channel calls into MQTT publishes for driver actions. Most functions read
 * arguments from the MethodCall, hand them to MQTTServicePublish or MQTTStatusPublish, and answer
 * the channel. A missing or null argument skips the publish but still answers "ok", so the Dart
 * side cannot tell a skipped publish from a sent one. The outcome of a publish goes only to the
 * success and failure lambdas. These log, and for finish and tariff calls they also update the
 * finalize id in KeysManager. An exception raised while reading arguments or starting a publish is
 * logged and returned as an "Error" result.
 */
package com.garberel.rioapp.driver.mqtt

import android.util.Log
import com.garberel.rioapp.driver.enums.CancelReason
import com.garberel.rioapp.driver.pojo.MessagePJO
import com.garberel.rioapp.driver.pojo.OfferPJO
import com.garberel.rioapp.driver.utils.JSONObjectMapper
import com.garberel.rioapp.driver.utils.Keys
import com.garberel.rioapp.driver.utils.KeysManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Keeps no state of its own beyond TAG. The shared state it touches is KeysManager's finalize id
 * and the Keys.IS_TAXIMETER_ENABLE flag.
 */
object MQTTCommand {

    private var TAG: String = MQTTCommand::class.java.simpleName

    /**
     * Replies "ok" whether the publish later succeeds or fails, because both callbacks only log.
     * Only an exception thrown in this body turns the reply into an error.
     */
    fun acceptService(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            // A call without this key is not treated as an error. It gets the same "ok" as a
            // successful call, and nothing is published.
            if(!methodCall.hasArgument("serviceId")){
                result.success("ok")
                return
            }

            // The Flutter standard codec sends small integers as Int, which is why the value is
            // read as Int and then widened to Long. A serviceId the codec delivers as a Long fails
            // the cast at toLong(), and the catch answers with an error.
            val serviceId  = methodCall.argument<Int>("serviceId")?.toLong()
            if(serviceId != null){
                MQTTServicePublish.acceptService(serviceId, {
                    Log.d(TAG, "ACCEPTSERVICE send with succes")
                },{
                    Log.e(TAG, "ACCEPTSERVICE don't send with succes")
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "acceptService|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

    fun acceptOffer(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            if(!methodCall.hasArgument("offer")){
                result.success("ok")
                return
            }

            // The offer arrives as a decoded map. It is written back to JSON and then read into
            // OfferPJO, so Jackson handles the field mapping instead of hand-written code.
            val str = JSONObjectMapper.objectMapper.writeValueAsString(methodCall.argument<Any?>("offer"))
            val offer = JSONObjectMapper.objectMapper.readValue(str, OfferPJO::class.java)
            // An explicit null "offer" argument serializes to the JSON literal null, which Jackson
            // reads back as null. In that case nothing is published and the reply is still "ok".
            if(offer != null){
                MQTTServicePublish.acceptOffer(offer, {
                    Log.d(TAG, "ACCEPTOFFER send with succes")
                },{
                    Log.e(TAG, "ACCEPTOFFER don't send with succes")
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "acceptOffer|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

    /**
     * Reads and checks arguments the same way acceptService does; only the publish target differs.
     */
    fun startService(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            if(!methodCall.hasArgument("serviceId")){
                result.success("ok")
                return
            }

            val serviceId  = methodCall.argument<Int>("serviceId")?.toLong()
            if(serviceId != null){
                MQTTServicePublish.startService(serviceId, {
                    Log.d(TAG, "STARTSERVICE send with succes")
                },{
                    Log.e(TAG, "STARTSERVICE don't send with succes")
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "startService|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

    fun finishService(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            if(!methodCall.hasArgument("serviceId")){
                result.success("ok")
                return
            }

            val serviceId  = methodCall.argument<Int>("serviceId")?.toLong()
            if(serviceId != null){
                // The two callbacks keep a single finalize slot in KeysManager. A failed finish
                // stores this serviceId there, and a successful one resets it to 0.
                MQTTServicePublish.finishService(serviceId,
                    {
                        Log.d(TAG, "FINISHSERVICE send with succes")
                        // Resetting to 0 on success also clears any id that an earlier failed
                        // finish or tariff call left behind.
                        KeysManager.SetServiceIdFinalize(0)
                    },{
                        Log.e(TAG, "FINISHSERVICE don't send with succes")
                        KeysManager.SetServiceIdFinalize(serviceId)
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "finishService|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

    fun calculateTarf(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            if(!methodCall.hasArgument("serviceId")){
                result.success("ok")
                return
            }

            // Built before serviceId is read, so a missing serviceId does not stop the distance
            // and time arguments from being read.
            var messagePJO : MessagePJO? = null
            // Distance and time are sent only with the taximeter on. Otherwise messagePJO stays null
            // and the publish gets no measurements. Either value may be null if Dart omitted it.
            if(Keys.IS_TAXIMETER_ENABLE){
                val distance = methodCall.argument<Int>("distance")
                val time = methodCall.argument<Int>("time")

                messagePJO = MessagePJO()
                messagePJO.distance = distance
                messagePJO.time = time
            }

            val serviceId  = methodCall.argument<Int>("serviceId")?.toLong()
            if(serviceId != null){
                // Shares the finalize slot with finishService, so whichever callback runs last
                // decides its value. For example, if finishing service 42 fails and stores 42, a
                // later successful tariff call for 42 resets the slot to 0.
                MQTTServicePublish.calculateTarf(serviceId, messagePJO, {
                    Log.d(TAG, "CALCULATE RATE send with succes")
                    KeysManager.SetServiceIdFinalize(0)
                },{
                    Log.e(TAG, "CALCULATE RATE don't send with succes")
                    // Stores the id even when messagePJO is null, which happens when the taximeter
                    // is off.
                    KeysManager.SetServiceIdFinalize(serviceId)
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "calculateTarf|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

    fun postponeService(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            // Both keys are required here. If either is absent, the call is skipped with "ok". If
            // both keys are present but either value is null, the check below also skips the
            // publish.
            if(!methodCall.hasArgument("serviceId") || !methodCall.hasArgument("time")){
                result.success("ok")
                return
            }

            val serviceId  = methodCall.argument<Int>("serviceId")?.toLong()
            val time = methodCall.argument<Int>("time")

            if(serviceId != null && time != null){
                // The argument order puts time before serviceId, unlike the other publish calls in
                // this object.
                MQTTServicePublish.postponeService(time ,serviceId, {
                    Log.d(TAG, "FINISHSERVICE send with succes")
                },{
                    Log.e(TAG, "FINISHSERVICE don't send with succes")
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "postponeService|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

    fun cancelService(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            if(!methodCall.hasArgument("serviceId")){
                result.success("ok")
                return
            }

            val serviceId  = methodCall.argument<Int>("serviceId")?.toLong()
            if(serviceId != null){
                // The cancel reason is always CancelReason.BREAKING_RULES. Nothing in the
                // MethodCall can choose a different reason.
                MQTTServicePublish.cancelService(CancelReason.BREAKING_RULES, serviceId, {
                    Log.d(TAG, "FINISHSERVICE send with succes")
                },{
                    Log.e(TAG, "FINISHSERVICE don't send with succes")
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "cancelService|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

    fun financesList(result: MethodChannel.Result){
        try{
            // Takes no arguments from the call. The reply is "ok" unless financesList itself
            // throws.
            MQTTStatusPublish.financesList(
                {
                    Log.d(TAG, "FINANCELIST send with succes")
                },{
                    Log.e(TAG, "FINANCELIST *don't send with succes")
                })
            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "financesList|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

    fun rejectService(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            if(!methodCall.hasArgument("serviceId")){
                result.success("ok")
                return
            }

            val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
            if(serviceId != null){
                MQTTServicePublish.rejectService(serviceId, {
                    Log.d(TAG, "REJECTSERVICE send with succes")
                },{
                    Log.e(TAG, "REJECTSERVICE don't send with succes")
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "rejectService|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

    fun rejectServiceByTime(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            if(!methodCall.hasArgument("serviceId")){
                result.success("ok")
                return
            }

            // Reads serviceId the same way rejectService does; the difference lies only in which
            // publish method runs.
            val serviceId = methodCall.argument<Int>("serviceId")?.toLong()
            if(serviceId != null){
                MQTTServicePublish.rejectServiceByTime(serviceId, {
                    Log.d(TAG, "REJECTSERVICEBYTIME send with succes")
                },{
                    Log.e(TAG, "REJECTSERVICEBYTIME don't send with succes")
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "rejectServiceByTime|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

    fun sendMessage(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            // Both keys must be present before the values are read. The check below also skips the
            // publish if either value is null.
            if(!methodCall.hasArgument("serviceId") || !methodCall.hasArgument("message")){
                result.success("ok")
                return
            }

            val serviceId  = methodCall.argument<Int>("serviceId")?.toLong()
            // The message must arrive as a String. Any other type is not published, or it raises
            // an exception that the catch below logs and answers with an error.
            val message = methodCall.argument<String>("message")

            if(serviceId != null && message != null){
                MQTTServicePublish.sendMessage(serviceId, message, {
                    Log.d(TAG, "MESSAGE send with succes")
                },{
                    Log.e(TAG, "MESSAGE don't send with succes")
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "sendMessage|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }


    fun sendMessageNear(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            if(!methodCall.hasArgument("serviceId")){
                result.success("ok")
                return
            }

            // Only the id is sent, with no message text. The publish goes to sendMessageService,
            // not to the sendMessage path used above.
            val serviceId  = methodCall.argument<Int>("serviceId")?.toLong()

            if(serviceId != null){
                MQTTServicePublish.sendMessageService(serviceId, {
                    Log.d(TAG, "SENDMESSAGESERVICE send with succes")
                },{
                    Log.e(TAG, "SENDMESSAGESERVICE don't send with succes")
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "sendMessageNear|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

    fun callServiceUser(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            if(!methodCall.hasArgument("serviceId")){
                result.success("ok")
                return
            }

            val serviceId  = methodCall.argument<Int>("serviceId")?.toLong()

            if(serviceId != null){
                // Follows the single-serviceId pattern: a missing or null id skips the publish,
                // and the reply is "ok" in both cases.
                MQTTServicePublish.callServiceUser(serviceId, {
                    Log.d(TAG, "CALLSERVICEUSER send with succes")
                },{
                    Log.e(TAG, "CALLSERVICEUSER don't send with succes")
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "callServiceUser|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }


    fun callRejectServiceUser(methodCall: MethodCall, result: MethodChannel.Result){
        try{
            if(!methodCall.hasArgument("serviceId")){
                result.success("ok")
                return
            }

            val serviceId  = methodCall.argument<Int>("serviceId")?.toLong()

            if(serviceId != null){
                // Uses the same pattern as callServiceUser, with a different publish method.
                MQTTServicePublish.callRejectServiceUser(serviceId, {
                    Log.d(TAG, "CALLREJECTSERVICEUSER send with succes")
                },{
                    Log.e(TAG, "CALLREJECTSERVICEUSER don't send with succes")
                })
            }

            result.success("ok")

        } catch (e: Exception){
            Log.e(TAG, "callRejectServiceUser|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

    fun statusPanicDriver(result: MethodChannel.Result){
        try{
            // Receives no callbacks, so the reply reflects only whether iAmInPanic threw. It says
            // nothing about whether the status actually reached the broker.
            MQTTStatusPublish.iAmInPanic()
            result.success("Ok")

        } catch (e: Exception){
            Log.e(TAG, "statusPanicDriver|Error: ${e.message}")
            result.error("Error", e.message, null)
        }
    }

}
