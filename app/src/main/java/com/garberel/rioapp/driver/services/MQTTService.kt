/*
 * Runs as a foreground service that keeps the driver's MQTT status reporting and location tracking
 * going while it exists. onCreate shows the foreground notification and starts location updates,
 * through the fused provider when Google Play is available or through LocationManager otherwise.
 * It then registers a default-network callback and subscribes this object on EventBus. Finally it
 * posts a repeating status loop on a Handler. Location fixes go to Utility.updateLocation and a
 * speed check, while provider and network changes are posted on EventBus as ProviderStatusPJO
 * events. onDestroy undoes these registrations and disconnects MQTT.
 */
package com.garberel.rioapp.driver.services

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat

import com.garberel.rioapp.driver.MainActivity
import com.garberel.rioapp.driver.enums.CommandName
import com.garberel.rioapp.driver.enums.ConnectivityType
import com.garberel.rioapp.driver.enums.TypeProvider
import com.garberel.rioapp.driver.mqtt.MQTTServicePublish
import com.garberel.rioapp.driver.mqtt.MQTTStatusPublish
import com.garberel.rioapp.driver.mqtt.MQTTUtils
import com.garberel.rioapp.driver.pojo.ProviderStatusPJO
import com.garberel.rioapp.driver.utils.Keys
import com.garberel.rioapp.driver.utils.KeysManager
import com.garberel.rioapp.driver.utils.NetworkUtil
import com.garberel.rioapp.driver.utils.Utility
import com.crashlytics.android.Crashlytics
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Implements LocationListener so it can be the listener for the LocationManager fallback; bound
 * clients reach the instance through LocalBinder.
 */
class MQTTService : Service(), LocationListener {
    /**
     * Created in sendLocationReport on the current thread's looper; onDestroy clears all of its
     * pending callbacks, which ends the status loop.
     */
    private var timer: Handler? = null
    private val TAG = "MQTTService"
    private val TAG_WAKE_LOCK = "com.rioapp.demo.driver.services:MQTTService"
    /**
     * Shared by both location paths; the fused request uses half of this, 2000 ms, as its fastest
     * interval.
     */
    private val UPDATE_INTERVAL_IN_MILLISECONDS: Long = 4000
    /**
     * Minimum movement in metres between delivered fixes, used by both location paths.
     */
    private val LOCATION_UPDATE_SMALLEST_DISPLACEMENT_METERS = 4f

    private var locationManager: LocationManager? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationCallback: LocationCallback? = null
    /**
     * Set from the binding intent's MainActivity.PARAM_INTENT extra in onBind.
     */
    private var pendingIntent: PendingIntent? = null
    /**
     * Kept so unRegisterNetworkState can pass the same callback object back to
     * ConnectivityManager.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Reports the driver status and reschedules itself every 10 seconds
    private val runnableReportStatus = object : Runnable {
        override fun run() {
            try {
                // The preferences context is set lazily on every round because the KeysManager
                // reads in the checks below depend on it.
                if (KeysManager.isSharedPreferencesNull()) {
                    KeysManager.SetSharedPreferencesContext(applicationContext)
                }
                // Validation runs first, before the status report and the two checks below in the
                // same round.
                MQTTUtils.validateClientConnected(applicationContext)
                MQTTStatusPublish.reportStatus()
                verifyServiceFinalize()
                verifyQosSubscription()
            } catch (e: Exception) {
                Crashlytics.logException(e)
                Log.e(TAG, "runnableReportStatus|Error: " + e.message)
            }
            // Rescheduling sits outside the try block, so a failed round is logged and the loop
            // still runs again TIME_REPORT_STATUS ms later.
            timer?.postDelayed(this, Keys.TIME_REPORT_STATUS)
        }
    }

    /**
     * These LocationListener callbacks fire only in the LocationManager fallback; they forward
     * provider state as a GPS_PROVIDER event.
     */
    override fun onProviderEnabled(provider: String?) {
        notifyLocationProviderChange(true)
        Log.d(TAG, "Enable ---*--- Provider  $provider")
    }

    override fun onProviderDisabled(provider: String?) {
        notifyLocationProviderChange(false)
        Log.d(TAG, "Disable ---*--- Provider  $provider")
    }

    /**
     * location may be null; Utility.updateLocation receives it unchanged, and notifyAlertVelocity
     * returns early on a null speed.
     */
    override fun onLocationChanged(location: Location?) {
        Utility.updateLocation(applicationContext, location)
        notifyAlertVelocity(location?.speed)
        Log.d(TAG, "OnLocation ---*--- Provider  $location")
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    /**
     * Setup order is foreground notification, then location source, then network callback and
     * status loop via sendLocationReport, then the alarm from Utility.createAlarmManager.
     */
    override fun onCreate() {
        super.onCreate()
        startForeground(Keys.NOTIFICATION_ID, Utility.createNotification(applicationContext, "Trabajando"))
        initLocationRequest()
        sendLocationReport()
        Utility.createAlarmManager(applicationContext)
    }

    /**
     * Sets up the network callback, the EventBus subscription and the status loop; the first
     * status round is posted immediately, not after a delay.
     */
    private fun sendLocationReport() {
        registerNetworkState()
        // The isRegistered check avoids the exception EventBus throws when the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        timer = Handler(Looper.myLooper())
        timer?.post(runnableReportStatus)
    }

    private fun registerNetworkState(){
        // The default-network callback needs API 24; on older versions no network events are
        // posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager =  getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback = object :ConnectivityManager.NetworkCallback(){
                override fun onAvailable(network: Network?) {
                    super.onAvailable(network)
                    // Status is read from NetworkUtil when the callback fires, not from network;
                    // each flag is true only when that status equals the matching ConnectivityType
                    // status, so any other value gives both false.
                    val status = NetworkUtil.getConnectivityStatus(applicationContext)
                    val statusWifi = status == ConnectivityType.TYPE_WIFI.status
                    val statusMobile = status == ConnectivityType.TYPE_MOBILE.status

                    notifyNetWorkProviderChange(statusWifi,statusMobile)

                }
                override fun onLost(network: Network?) {
                    super.onLost(network)
                    val status = NetworkUtil.getConnectivityStatus(applicationContext)
                    val statusWifi = status == ConnectivityType.TYPE_WIFI.status
                    val statusMobile = status == ConnectivityType.TYPE_MOBILE.status

                    notifyNetWorkProviderChange(statusWifi,statusMobile)
                }
            }
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }
    }


    /**
     * Publishes a NETWORK_PROVIDER event with the wifi and mobile flags; statusGPS is not set
     * here.
     */
    fun notifyNetWorkProviderChange(statusWifi:Boolean,statusMobile:Boolean){
        val providerStatus= ProviderStatusPJO()
        providerStatus.type= TypeProvider.NETWORK_PROVIDER.toString()
        providerStatus.statusMobile=statusMobile
        providerStatus.statusWifi=statusWifi
        EventBus.getDefault().post(providerStatus)
    }

    /**
     * Guarded by the same API check as registerNetworkState, so it runs only on versions where the
     * callback was registered.
     */
    private fun unRegisterNetworkState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager =  getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }

    /**
     * speed is in m/s and is converted to km/h before being compared with the configured limit.
     * For example, 25 m/s becomes 90 km/h, which raises the alert when the limit is 90 or lower.
     */
    private fun notifyAlertVelocity(speed: Float?) {
        if (speed == null) {
            return
        }

        if (KeysManager.isSharedPreferencesNull()) {
            KeysManager.SetSharedPreferencesContext(applicationContext)
        }

        // A speed of exactly 0 is skipped, so a fix reporting zero speed neither alerts nor logs.
        if (KeysManager.GetAlertVelocity() && speed != 0f) {
            val velocity = KeysManager.GetVelocityOfAlert()
            val speedKm = speed * 3.6f
            if (speedKm >= velocity) {
                // The alert uses NOTIFICATION_GLOBAL_ID rather than the foreground
                // NOTIFICATION_ID, and it is raised again for every fix at or above the limit.
                Utility.createNotification(applicationContext, "Has excedido el límite de velocidad", false, Keys.NOTIFICATION_GLOBAL_ID)
            }
            Log.d(TAG, "Velocidad: $speed m/s | ${speedKm} km/h - Max Speed $velocity")
        }
    }

    /**
     * Computes whole seconds since the GetSRA timestamp, and integer division truncates. For
     * example, 59999 ms gives 59 s and no call, while 60000 ms gives 60 s and calls
     * initQOSubscription.
     */
    private fun verifyQosSubscription() {
        try {
            val lastTime = KeysManager.GetSRA()
            var timeInSeconds = Date().time
            timeInSeconds -= lastTime
            timeInSeconds /= 1000
            Log.d(TAG, "verifyQosSubscription|Seconds: ${timeInSeconds}s")
            if (timeInSeconds >= 60) {
                MQTTUtils.initQOSubscription()
            }
        } catch (ex: Exception) {
            Log.e(TAG, "verifyQosSubscription|Error: " + ex.message)
            Crashlytics.logException(ex)
        }
    }

    /**
     * A nonzero GetServiceIdFinalize value marks a service finish that is still pending. The
     * stored id is reset to 0 only in the success callback, so after a failure the finish is sent
     * again on the next status round.
     */
    private fun verifyServiceFinalize() {
        try {
            val serviceIdFinish = KeysManager.GetServiceIdFinalize()
            if (serviceIdFinish != 0L) {
                MQTTServicePublish.finishService(serviceIdFinish, {
                    KeysManager.SetServiceIdFinalize(0)
                }, {})
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
        }
    }

    /**
     * Starts one location source: the fused client when Google Play is available, otherwise
     * LocationManager with this service as the listener.
     */
    private fun initLocationRequest() {
        if (Utility.isGooglePlayAvailable(applicationContext)) {
            startLocationUpdates()
        } else {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Without either permission the fallback registers nothing and no fixes arrive through
            // it.
            val fineGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (fineGranted || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The fallback uses the GPS provider, or the network provider when only coarse
                // permission is granted, with the same 4000 ms and 4 m limits as the fused request.
                val provider = if (fineGranted) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
                locationManager?.requestLocationUpdates(provider, UPDATE_INTERVAL_IN_MILLISECONDS, LOCATION_UPDATE_SMALLEST_DISPLACEMENT_METERS, this)
            }
        }
    }

    private fun startLocationUpdates() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(applicationContext)
        val locationRequest = LocationRequest()
        locationRequest.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        // The fastest interval is 2000 ms, half of the 4000 ms interval.
        locationRequest.fastestInterval = UPDATE_INTERVAL_IN_MILLISECONDS / 2
        locationRequest.smallestDisplacement = LOCATION_UPDATE_SMALLEST_DISPLACEMENT_METERS
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                val lastLocation = locationResult?.lastLocation
                // Ignore mock locations when fake validation is enabled
                if (Keys.IS_VALIDATE_FAKE_ENABLE && lastLocation != null) {
                    if (lastLocation.isFromMockProvider) {
                        return
                    }
                }

                // Reached only for non-mock fixes when validation is on, or for any fix when it is
                // off.
                if (locationResult?.lastLocation != null) {
                    Utility.updateLocation(applicationContext, locationResult.lastLocation)
                }
                // Called even when locationResult is null; notifyAlertVelocity then returns on the
                // null speed.
                notifyAlertVelocity(locationResult?.lastLocation?.speed)
                Log.d(TAG, "Is Fake on mock ---- *** ---- L: ${locationResult?.lastLocation?.isFromMockProvider}")
            }

            override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
                super.onLocationAvailability(locationAvailability)
                // A null availability posts nothing.
                if(locationAvailability!= null){
                    notifyLocationProviderChange(locationAvailability.isLocationAvailable)
                }
                Log.d(TAG, "Location.Availability ---- *** ---- L: ${locationAvailability?.isLocationAvailable}")
            }
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient?.requestLocationUpdates(locationRequest, mLocationCallback, null)
        }

        // Seeds the stored location with the last known fix, which may be null, without waiting
        // for the first update.
        mFusedLocationClient?.lastLocation?.addOnSuccessListener { location: Location? ->
            Utility.updateLocation(applicationContext, location)
        }
    }


    /**
     * Used by both the LocationListener provider callbacks and fused availability changes; each
     * posts a GPS_PROVIDER event with statusGPS set.
     */
    fun notifyLocationProviderChange(status: Boolean) {
        val providerStatus= ProviderStatusPJO()
        providerStatus.type=TypeProvider.GPS_PROVIDER.toString()
        providerStatus.statusGPS=status
        EventBus.getDefault().post(providerStatus)
    }

    /**
     * Receives CommandName events posted on EventBus; only SUBSCRIPTION_QOS triggers an action,
     * and every other command is ignored.
     */
    @Subscribe
    fun onEventCommand(command: CommandName) {
        Log.d(TAG, "onEventCommand")
        when (command) {
            CommandName.SUBSCRIPTION_QOS -> {
                MQTTUtils.initQOSubscription()
            }
            else -> {}
        }
    }

    /**
     * Each bind returns a new LocalBinder through which a client gets this instance; a null intent
     * leaves pendingIntent null.
     */
    override fun onBind(intent: Intent?): IBinder {
        pendingIntent = intent?.getParcelableExtra(MainActivity.PARAM_INTENT)
        return LocalBinder()
    }

    /**
     * Teardown reverses onCreate. Location updates stop and the foreground notification is
     * removed. MQTT disconnects asynchronously with empty callbacks. The network callback and
     * EventBus subscription are dropped. All Handler messages are cleared, so runnableReportStatus
     * no longer reschedules.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (mFusedLocationClient != null)
            mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
        locationManager?.removeUpdates(this)
        stopForeground(true)

        MQTTUtils.disconnectAsync(3, {

        }, {})

        unRegisterNetworkState()

        EventBus.getDefault().unregister(this)
        timer?.removeCallbacksAndMessages(null)
        stopSelf()
    }

    /**
     * With START_NOT_STICKY the system does not recreate the service on its own after killing its
     * process.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_NOT_STICKY
    }

    private fun startWakeLock() {
    }


    /**
     * Declared inner so getService can return the enclosing MQTTService to a client bound in the
     * same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): MQTTService {
            return this@MQTTService
        }
    }


}
