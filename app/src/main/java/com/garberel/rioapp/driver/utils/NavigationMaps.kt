package com.garberel.rioapp.driver.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.ContextCompat

class NavigationMaps {
    companion object {

        @JvmStatic
        fun launch(mapa: Maps, context: Context, latitud: Double, longitud: Double) {
            // Exhaustive over Maps, so adding a value forces a new branch here.
            when (mapa) {
                Maps.GOOGLE_MAPS -> {
                    navigateGoogleMaps(context, latitud, longitud)
                }
                Maps.WAZE -> {
                    navigateWaze(context, latitud, longitud)
                }
            }
        }

        @JvmStatic
        fun navigateGoogleMaps(context: Context, latitud: Double, longitud: Double){
            val appPackageName = "com.google.android.apps.maps"

            val i : Intent
            // App not installed: open its store page instead
            if (context.packageManager.getLaunchIntentForPackage(appPackageName) == null){
                i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("market://details?id=$appPackageName")
            }else {
                // For example, -12.05 and -77.04 give "google.navigation:q=-12.05,-77.04".
                val location = "google.navigation:q=$latitud,$longitud"
                i = Intent(Intent.ACTION_VIEW, Uri.parse(location))
                // NO_HISTORY keeps the navigation activity out of the back stack once the user
                // leaves it.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                // Pinning the package makes Google Maps handle the intent even if other apps
                // accept this URI scheme.
                i.setPackage(appPackageName)
            }
            ContextCompat.startActivity(context, i, null)
        }

        @JvmStatic
        fun navigateWaze(context: Context,latitud: Double, longitud: Double){
            val appPackageName = "com.waze"

            val i : Intent
            // App not installed: open its store page instead
            if (context.packageManager.getLaunchIntentForPackage(appPackageName) == null){
                i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("market://details?id=$appPackageName")
            }else {
                val location = "waze://?ll=$latitud,$longitud&navigate=yes"
                i = Intent(Intent.ACTION_VIEW, Uri.parse(location))
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            }
            ContextCompat.startActivity(context, i, null)
        }

        enum class Maps{
            GOOGLE_MAPS,
            WAZE,
        }
    }
}
