/*
 * Reads the device's last known location and reports location-related device state.
 * getCurrentLocation uses the fused provider when Google Play services report SUCCESS. Otherwise
 * it asks LocationManager for the GPS provider's cached fix. Neither path requests a fresh fix or
 * checks permissions.
 */
package com.zalvifen.taximeter.helps

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlin.jvm.JvmStatic

class LocationUtils {
    companion object {
        @JvmStatic
        fun getCurrentLocation(context: Context, onResult: (Location?) -> Unit) {
            // The callback runs later on the fused path and at once on the fallback path, and
            // either path may pass null when no location is cached.
            if (isGooglePlayAvailable(context)) {
                getLastLocationByGoogleService(context, onResult)
            } else {
                getLastLocation(context, onResult)
            }
        }

        /**
         * The permission lint is suppressed, and without a location permission the framework
         * throws SecurityException here. isGrantedLocationPermission can test for that permission.
         */
        @SuppressLint("MissingPermission")
        @JvmStatic
        private fun getLastLocation(context: Context, callbacks: (Location?)->Unit) = callbacks(
            (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLastKnownLocation(
                LocationManager.GPS_PROVIDER
            )
        )

        @SuppressLint("MissingPermission")
        @JvmStatic
        private fun getLastLocationByGoogleService(context: Context, callbacks: (Location?)->Unit) {
            val fusedLocationProviderClient: FusedLocationProviderClient =
                LocationServices.getFusedLocationProviderClient(context)
            // Only a success listener is attached, so if the task fails the callback is never
            // called.
            fusedLocationProviderClient.lastLocation?.addOnSuccessListener { location: Location? ->
                callbacks(
                    location
                )
            }
        }

        @JvmStatic
        fun isGPSLocationAvailable(context: Context): Boolean {
            // True when the GPS provider is switched on, whether or not a fix exists.
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

        @JvmStatic
        fun isGooglePlayAvailable(context: Context): Boolean {
            val googleAPI = GoogleApiAvailability.getInstance()
            return googleAPI.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }

        @JvmStatic
        fun isGrantedLocationPermission(context: Context): Boolean {
            // Either the fine or the coarse permission is enough to return true.
            return ActivityCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }
}
