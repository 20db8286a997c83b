/*
 * Ensures GPS is on before location work, reporting the outcome through a callback. The
 * constructor builds one high-accuracy LocationSettingsRequest from the activity, and turnGPSOn
 * reuses it on every call. If the GPS provider is already on, the callback fires at once;
 * otherwise Play services checks the settings. On failure the callback receives false first, and
 * then a system dialog or the location settings screen may open. The user's choice from those
 * screens comes back to the activity under Utility.LOCATION_CHECK_ENABLE_REQUEST, so the activity
 * must handle that result to learn whether GPS was enabled.
 */
package com.garberel.rioapp.driver.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.location.LocationManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient

class GpsUtils(private val activity: Activity) {
    private val mSettingsClient: SettingsClient
    private val locationManager: LocationManager
    private val locationRequest: LocationRequest
    private val mLocationSettingsRequest: LocationSettingsRequest

    /**
     * Settings client, LocationManager and request are created once per instance and tied to the
     * activity passed in.
     */
    init {
        mSettingsClient = LocationServices.getSettingsClient(activity)
        locationManager =
            activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Interval 10000 and fastest 2000 only describe the request that the settings check is
        // evaluated against; this class never subscribes to location updates itself.
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 2000
        val builder = LocationSettingsRequest.Builder().addLocationRequest(
            locationRequest
        )
        // Asks for the enable-location dialog to be shown whenever settings need changing.
        builder.setAlwaysShow(true)
        mLocationSettingsRequest = builder.build()
    }

    @SuppressLint("MissingPermission")
    fun turnGPSOn(onGpsResult: (Boolean) -> Unit) {
        // Takes the fast path without contacting Play services; success from the settings check
        // later also counts as true.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            onGpsResult(true)
        } else {
            mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(
                    activity
                ) { locationSettingsResponse: LocationSettingsResponse ->
                    onGpsResult(
                        true
                    )
                }
                .addOnFailureListener(
                    activity
                ) { e: Exception ->
                    onGpsResult(
                        false
                    )
                    // The failure is cast to ApiException to read its status code; any status
                    // other than the two handled leaves only the false callback.
                    when ((e as ApiException).statusCode) {
                        // The user can fix this in place, so the system dialog is launched; if its
                        // intent cannot be sent, this is only logged.
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                            val rae = e as ResolvableApiException
                            rae.startResolutionForResult(
                                activity,
                                Utility.LOCATION_CHECK_ENABLE_REQUEST
                            )
                        } catch (sie: IntentSender.SendIntentException) {
                            Log.i(TAG, "PendingIntent unable to execute request.")
                        }
                        // No dialog can resolve this case, so the system location settings screen
                        // is opened instead, and any error while launching it is swallowed.
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            try {
                                val settingsIntent =
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                ActivityCompat.startActivityForResult(
                                    activity,
                                    settingsIntent,
                                    Utility.LOCATION_CHECK_ENABLE_REQUEST,
                                    null
                                )
                            } catch (ignored: java.lang.Exception) {
                            }
                            // Shown whether or not the settings screen actually opened.
                            Toast.makeText(activity, "Activa tu GPS", Toast.LENGTH_LONG).show()
                        }
                    }
                }
        }
    }
}
