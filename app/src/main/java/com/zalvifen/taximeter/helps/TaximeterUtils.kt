package com.zalvifen.taximeter.helps

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object TaximeterUtils {

    fun validateVelocityTrip(lastDate: Date, distance: Double): Boolean{
        val newDate = Calendar.getInstance().time
        // abs keeps the duration positive even when lastDate lies in the future.
        val duration: Long = abs(newDate.time - lastDate.time)
        val diffMinutes: Double = duration / 60000.0
        val diffSeconds: Double = duration / 1000.0
        val diffMilliseconds: Double = TimeUnit.MILLISECONDS.toMillis(duration).toDouble()

        // Elapsed time in hours, taken from the coarsest non-zero unit
        var time = 0.0
        // Units are not truncated: 90 s gives diffMinutes 1.5, so time is 1.5/60 h.
        time = if(diffMinutes > 0){
            diffMinutes / 60
        } else if(diffSeconds > 0){
            diffSeconds / 3600
        } else {
            diffMilliseconds / (1000 * 3600)
        }
        // Speed in km/h; 70 km/h or more is rejected
        val velocity = (distance / 1000) / time
        return velocity < Keys.maxSpeed
    }

    @Suppress("DEPRECATION")
    fun isServiceRunning(serviceClass: Class<*>, activity: Activity) : Boolean{
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    // Entry fare plus one tariff step for every full distanceOfCost (78) units of distance
    fun calculatePrice(distance: Double, prefTarifEnter: Double, prefTarif: Double): Double{
        var price = 0.0
        if(distance < Keys.distanceOfCost){
            price = prefTarifEnter
        } else {
            // Example: distance 200 gives 2 steps, so the price is prefTarifEnter + 2 * prefTarif.
            val amount = (distance / Keys.distanceOfCost).toInt()
            price = prefTarifEnter + (amount * prefTarif)

        }
        return price
    }
}
