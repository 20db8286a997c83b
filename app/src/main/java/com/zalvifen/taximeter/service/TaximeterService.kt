/*
 * Keeps a running trip meter alive as a bound foreground service, adding metres between accepted
 * location fixes and idle time counted by a repeating handler tick. onBind starts the foreground
 * notification and stores the caller's PendingIntent, and initTrip then resumes a stored trip or
 * creates one from the first fix before starting location updates and the tick. Both location
 * sources and the tick share the trip, the cronoTime counter and the hasMadeLocationUpdate flag.
 * Each change is written to the database through DBHelper and sent back as serialized JSON through
 * the PendingIntent.
 */
package com.zalvifen.taximeter.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.zalvifen.taximeter.helps.DBHelper
import com.zalvifen.taximeter.helps.JSONObjectMapper
import com.zalvifen.taximeter.helps.Keys
import com.zalvifen.taximeter.helps.LocationUtils
import com.zalvifen.taximeter.helps.MNotification
import com.zalvifen.taximeter.helps.TaximeterUtils
import com.zalvifen.taximeter.models.Trip

import java.util.Date

class TaximeterService : Service(), LocationListener {

    private val binder = LocalBinder()
    private var dbhelper: DBHelper? = null

    /* LOCATION UPDATES */
    private val UPDATE_INTERVAL_IN_MILLISECONDS: Long = 1000
    private val LOCATION_UPDATE_SMALLEST_DISPLACEMENT_METERS = 2.0f

    private var trip: Trip? = null
    /**
     * Counts ticks with no fix in between; it is added to trip.sum and reset once it reaches
     * Keys.WAIT_TIME.
     */
    private var cronoTime: Int = 0
    /**
     * Set by either location source and cleared by the next tick, so a tick that follows a fix
     * counts no idle time.
     */
    private var hasMadeLocationUpdate: Boolean = false

    // PARA LOCATIONMANAGER NORMAL

    private var locationManager: LocationManager? = null


    // PARA GOOGLE LOCATION API

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationCallback: LocationCallback? = null


    /**
     * Used only when Google Play services are unavailable and the GPS provider was registered in
     * initLocationRequest.
     */
    override fun onLocationChanged(location: Location?) {
        // En este punto no importa si location es nulo

        hasMadeLocationUpdate = true

        // The flag is set before the null check, so even a null fix makes the next tick skip
        // counting.
        updateTripWith(location ?: return)
    }


    override fun onProviderDisabled(provider: String?) {
    }

    override fun onProviderEnabled(provider: String?) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }


    /**
     * Stops both location sources and the pending tick so no callback touches the trip after the
     * database helper is closed and cleared.
     */
    override fun onDestroy() {
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
        dbhelper?.close()
        dbhelper = null
        handler.removeCallbacks(runnable)
        this.locationManager?.removeUpdates(this)
        stopForeground(true)
        super.onDestroy()
    }


    /**
     * Target for trip updates, taken from the bind intent; while it is null, sendMessageNotify
     * sends nothing.
     */
    private var pendingIntent: PendingIntent? = null


    /**
     * Must run before initTrip, because sendMessageNotify sends only once pendingIntent is stored.
     */
    override fun onBind(intent: Intent?): IBinder? {

        // LLAMADO A FOREGROUND SERVICE PARA GENERAR LA NOTIFICACION
        startForeground(Keys.NOTIFICATION_ID, MNotification.createNotification(this, "Taximetro"))

        // OBTENER INTENT QUE SERÁ CAPTURADA EN LA ACTIVITY
        this.pendingIntent = intent?.getParcelableExtra(Keys.PARAM_INTENT)


        // DETECTAR UBICACION DEL USUARIO

        LocationUtils.getCurrentLocation(this) { }


        // return object
        return this.binder
    }


    inner class LocalBinder : Binder() {
        fun getService() = this@TaximeterService
    }


    /**
     * With a stored trip for serviceId, the stored state is sent at once and the next fix is added
     * as a movement; without one, the trip is created only when a fix arrives. Location updates
     * and the tick start either way, and a failure during the lookup is only printed.
     */
    fun initTrip(serviceId: Int) {

        try {

            var trip = this.readTripState(serviceId)

            if (trip != null) {

                this.trip = trip

                // obtener los valores de este servicio
                sendMessageNotify()

                LocationUtils.getCurrentLocation(this) {
                    it?.let {
                        this.updateTripWith(it)
                    }
                }

            } else {
                LocationUtils.getCurrentLocation(this) {
                    it?.let {
                        this.setInitialTripWith(it, serviceId)
                    }
                }
            }

        } catch (e: Exception) {
            println(e.message.toString())
        }

        // detectar cambios de ubicacion
        this.initLocationRequest()
        handler.postDelayed(runnable, Keys.TEST_DELAY)
    }


    /**
     * Deletes this trip's row and then all trip rows.
     */
    fun finalizeTrip() {
        // Nothing to delete if no trip has been set.
        deleteTripState(this.trip ?: return)
    }


    private fun setInitialTripWith(location: Location, serviceId: Int) {
        // The trip starts with serviceId, the current date, 0 and 0.0; the coordinates of the
        // first fix become the start point for measuring distance.
        this.trip = Trip(serviceId, Date(), 0, 0.0)

        this.trip?.lat = location.latitude
        this.trip?.lon = location.longitude

        this.trip?.let { this.writeTripState(it) }
    }


    /**
     * Adds idle ticks to trip.sum, saves the trip and notifies the activity.
     */
    private fun updateTripWith(sumTime: Int) {
        // With no trip (no fix when it started) there is nothing to add the time to.
        if (this.trip == null) return
        // Actualizar el valor
        this.trip?.sum = this.trip?.sum!! + sumTime

        updateTripState(trip!!)
        this.sendMessageNotify()
    }


    /**
     * Created lazily, so it is bound to the looper of the thread that first uses it, normally the
     * main thread through initTrip or onDestroy.
     */
    private val handler: Handler by lazy { Handler() }
    private val runnable: Runnable by lazy {
        object : Runnable {
            override fun run() {
                onTimeUpdate()
            }
        }
    }


    // Cada segundo
    internal fun onTimeUpdate() {

        // Each branch reposts the runnable before returning, so the tick repeats until onDestroy
        // removes it.
        if (this.hasMadeLocationUpdate) {

            // se va a retrasar el crono porque se ha obtenido una ubicacion entonces lo importante ahi es el tiempo
            // del call back de la ubicacion y no del reloj
            handler.postDelayed(runnable, Keys.TEST_DELAY)

            this.hasMadeLocationUpdate = false
            return
        }

        // si no se ha obtenido una ubicacion entonces actualizar el crono cada segundo
        handler.postDelayed(runnable, Keys.DELAY_TIME_ML)

        // Once the counter reaches Keys.WAIT_TIME, the whole count is added in one step and the
        // counter starts again at 0; a fix only skips a tick and leaves the counter as it is.
        cronoTime++

        if (cronoTime >= Keys.WAIT_TIME) {
            this.updateTripWith(cronoTime)
            cronoTime = 0
        }
    }




    /**
     * Measures from the last accepted point, not from the last raw fix. A null trip throws on the
     * !! and the exception is caught and printed.
     */
    private fun updateTripWith(location: Location) {
        try {

            val last = Location("A")
            last.latitude = this.trip?.lat!!
            last.longitude = this.trip?.lon!!

            // A zero in either stored coordinate counts as having no start point, so the fix is
            // dropped.
            if (last.latitude == 0.0 || last.longitude == 0.0) return

            // metros recorridos
            val distance = last.distanceTo(location).toDouble()
            val lastDate = this.trip?.date!!

            // When the velocity check fails, the fix is discarded and the stored position and date
            // stay as they were, so the next check again measures from the last accepted point.
            if (!TaximeterUtils.validateVelocityTrip(lastDate, distance)) return

            this.trip?.lat = location.latitude
            this.trip?.lon = location.longitude

            // Actualizar momento y puntos
            this.trip?.distance = this.trip?.distance!! + distance
            // The date moves forward only on accepted fixes; TaximeterUtils.validateVelocityTrip
            // uses it for the next fix.
            this.trip?.date = Date()

            this.updateTripState(this.trip!!)

            // Actualizar pantatlla
            this.sendMessageNotify()

        } catch (e: Exception) {
            println(e.message.toString())
        }
    }


    private fun sendMessageNotify() {

        val intent = Intent()
        // Throws if no trip exists yet; every caller shown sets the trip before calling.
        intent.putExtra(Keys.PARAM_UPDATE_TRIP, JSONObjectMapper.serialize(this.trip!!))

        try {

            this.pendingIntent?.send(this, Keys.PARAM_CODE_UPDATE_TRIP, intent)

        } catch (e: PendingIntent.CanceledException) {
            e.printStackTrace()

            println(e.message.toString())
        }
    }


    // ***** *** DATA BASE  **** ***** //


    private fun readTripState(serviceId: Int): Trip? {
        // The helper is fetched lazily in each DB method, because onDestroy nulls it after
        // closing.
        if (dbhelper == null) dbhelper = DBHelper.getInstance(this)
        return dbhelper?.readStateTrip(serviceId);
    }


    private fun writeTripState(trip: Trip): Boolean? {
        if (dbhelper == null) dbhelper = DBHelper.getInstance(this)
        return dbhelper?.saveStateTrip(trip);
    }


    private fun updateTripState(trip: Trip): Boolean? {
        if (dbhelper == null) dbhelper = DBHelper.getInstance(this)
        return dbhelper?.updateStateTrip(trip);
    }


    private fun deleteTripState(trip: Trip): Boolean? {
        if (dbhelper == null) dbhelper = DBHelper.getInstance(this)
        // Only the result of deleteTripAll is returned.
        dbhelper?.deleteTripById(trip.id)
        return dbhelper?.deleteTripAll();
    }



    // ***** *** CONFIGURACION DE LOCATION MANAGER **** ***** //


    private fun initLocationRequest() {

        // Prefers the fused provider. Without Play services it falls back to the GPS provider
        // only, and without permission no updates are requested, so only the timer advances the
        // trip.
        if (LocationUtils.isGooglePlayAvailable(this.applicationContext)) {
            startLocationUpdates()
            return
        }

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (LocationUtils.isGrantedLocationPermission(this)) {
            locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    UPDATE_INTERVAL_IN_MILLISECONDS,
                    LOCATION_UPDATE_SMALLEST_DISPLACEMENT_METERS,
                    this)

            // Si en el settings del telefono se quiere low batter mode, se puede agregar LocationManager.NETWORK_PROVIDER
        }
    }


    // Google Location API  //

    private fun startLocationUpdates() {

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this.applicationContext)

        val mLocationRequest = LocationRequest()
        mLocationRequest.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        // Accepts fixes twice as often as the nominal 1000 ms interval, that is every 500 ms, and
        // only after a move of at least 2 m.
        mLocationRequest.fastestInterval = UPDATE_INTERVAL_IN_MILLISECONDS / 2
        mLocationRequest.smallestDisplacement = LOCATION_UPDATE_SMALLEST_DISPLACEMENT_METERS
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)

                // A result without a last location is ignored and leaves the tick flag untouched,
                // unlike onLocationChanged.
                locationResult?.lastLocation ?: return

                hasMadeLocationUpdate = true

                updateTripWith(locationResult.lastLocation)
            }
        }

        if (LocationUtils.isGrantedLocationPermission(this)) {
            // Passing a null looper makes the client deliver callbacks on the calling thread's
            // looper.
            mFusedLocationClient?.requestLocationUpdates(mLocationRequest, mLocationCallback, null)
        }
    }



}
