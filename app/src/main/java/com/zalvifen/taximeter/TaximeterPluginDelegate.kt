/*
 * Starts and stops a bound TaximeterService for one trip and answers trip lookups from the local
 * database. initService stores the trip id and then binds, and the connection callback later
 * starts the trip with that id, so the id must be set before binding. Updates come back through a
 * PendingIntent created for the activity. They arrive in onActivityResult and are pushed to Dart
 * as NEW_UPDATE_TRIP.
 */
package com.zalvifen.taximeter

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Toast
import com.zalvifen.taximeter.helps.CommandName
import com.zalvifen.taximeter.helps.DBHelper
import com.zalvifen.taximeter.helps.JSONObjectMapper
import com.zalvifen.taximeter.helps.Keys.PARAM_CODE_UPDATE_TRIP
import com.zalvifen.taximeter.helps.Keys.PARAM_INTENT
import com.zalvifen.taximeter.helps.Keys.PARAM_UPDATE_TRIP
import com.zalvifen.taximeter.helps.LocationUtils
import com.zalvifen.taximeter.service.TaximeterService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class TaximeterPluginDelegate(private val activity: Activity, private val channel:MethodChannel) : PluginRegistry.ActivityResultListener {
    private var isServiceConnected: Boolean = false
    /**
     * Set only once the bind completes, and null before that.
     */
    private var counterService: TaximeterService? = null
    private var serviceId: Int? = null

    /**
     * Consumes only results with the update request code and forwards the extra string, which may
     * be null, to Dart. Other codes return false so other listeners can handle them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if(requestCode == PARAM_CODE_UPDATE_TRIP) {
            channel.invokeMethod(CommandName.NEW_UPDATE_TRIP.toString(), data?.getStringExtra(PARAM_UPDATE_TRIP))
            return true
        }
        return false
    }

    fun initService(methodCall: MethodCall, result: MethodChannel.Result) {
        LocationUtils.getCurrentLocation(activity){}
        // The service gets this PendingIntent as an extra, and whatever it sends through it
        // reaches onActivityResult with PARAM_CODE_UPDATE_TRIP.
        val pendingIntent = activity.createPendingResult(PARAM_CODE_UPDATE_TRIP, Intent(), 0)
        val intent = Intent(activity, TaximeterService::class.java).putExtra(PARAM_INTENT, pendingIntent)
        // The argument must be an Int or the cast throws, and onServiceConnected reads it later.
        this.serviceId = methodCall.arguments as Int
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        // Success is reported at once, before the service has connected.
        result.success(true)
    }

    fun getTripByServiceId(methodCall: MethodCall, result:MethodChannel.Result) {
        val tripId = methodCall.arguments as Int
        // The result is the Trip as a JSON string, or null when no row matches or serialization
        // fails.
        val trip = DBHelper.getInstance(activity)?.readStateTrip(tripId)
        if(trip != null) {
            result.success(JSONObjectMapper.serialize(trip))
        } else {
            result.success(null)
        }
    }

    fun finalizeService(result: MethodChannel.Result) {
        // The trip is finalized before the service is stopped and unbound. Android throws for a
        // connection that is not bound (finish without init, or a second finish).
        this.counterService?.finalizeTrip()
        val intent = Intent(activity, TaximeterService::class.java)
        activity.stopService(intent)
        try {
            activity.unbindService(connection)
        } catch (e: IllegalArgumentException) {
        }
        result.success(true)
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to TaximeterService: cast the IBinder and get the service instance.
            val binder = service as TaximeterService.LocalBinder
            this@TaximeterPluginDelegate.counterService = binder.getService()
            // The !! relies on initService having stored serviceId before calling bindService.
            this@TaximeterPluginDelegate.counterService?.initTrip(this@TaximeterPluginDelegate.serviceId!!)
            this@TaximeterPluginDelegate.isServiceConnected = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            this@TaximeterPluginDelegate.isServiceConnected = false
            Toast.makeText(this@TaximeterPluginDelegate.activity, "Servicio desconectado", Toast.LENGTH_LONG).show()
        }
    }
}
