/*
 * Routes calls arriving on the "taximeter" method channel to TaximeterPluginDelegate, which does
 * the work. registerWith builds the channel, the delegate and this handler for one activity, and
 * registers the delegate for activity results so trip updates sent back to that activity can reach
 * Dart.
 */
package com.zalvifen.taximeter

import com.zalvifen.taximeter.helps.CommandName
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlin.jvm.JvmStatic

class TaximeterPlugin(private val delegate: TaximeterPluginDelegate) : MethodChannel.MethodCallHandler {

    companion object {
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val channel = MethodChannel(registrar.messenger(), "taximeter")
            val delegate = TaximeterPluginDelegate(registrar.activity(), channel)
            registrar.addActivityResultListener(delegate)
            channel.setMethodCallHandler(TaximeterPlugin(delegate))
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Method names are the enum's wire strings, so GET_TRIP_STATE answers the method
            // "get-distance".
            CommandName.INIT_SERVICE.toString() -> {
                delegate.initService(call, result)
            }
            CommandName.FINISH_SERVICE.toString() -> {
                delegate.finalizeService(result)
            }
            CommandName.GET_TRIP_STATE.toString() -> {
                delegate.getTripByServiceId(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }
}
