/*
 * Reads and writes the driver's auth flag and the vehicle status through KeysManager, catching and
 * logging every exception so callers get a fallback value instead. The auth flag is also kept in
 * memory to serve as that fallback. speed and heading are plain mutable values held only in this
 * object.
 */
package com.garberel.rioapp.driver.utils

import android.util.Log

import com.garberel.rioapp.driver.enums.VehicleStatus

object MobileStatus {
    private var driverAuthStatus = false
    var speed = 0.0
    var heading = 0.0

    fun setAuthStatus( driverAuthStatus: Boolean) {
        // Updated before persisting, so authStatus can still answer if KeysManager has no context
        // yet.
        this.driverAuthStatus = driverAuthStatus
        try {
            KeysManager.SetAuthStatus(driverAuthStatus)
        } catch (e: Exception) {
            Log.e("setAuthStatus", e.message.toString())
        }
    }

    val authStatus: Boolean
        get() {
            var result = false
            try {
                // GetAuthStatus throws while KeysManager has no context, and the cached value is
                // used then.
                result = KeysManager.GetAuthStatus()
            } catch (e: Exception) {
                Log.e("setAuthStatus", e.message.toString())
                result = driverAuthStatus
            }
            return result
        }

    fun setStatus(status: VehicleStatus) {
        try {
            // The stored status is copied to previous before the new one is written. Starting from
            // AVAILABLE, setStatus(X) leaves previous = AVAILABLE and status = X. If either call
            // throws, the remaining writes in this block are skipped.
            KeysManager.SetPreviousStatus(KeysManager.GetStatus())
            KeysManager.SetStatus(status.status)
        } catch (e: Exception) {
            Log.e("setStatus", e.message.toString())
        }
    }

    val status: VehicleStatus
        get() {
            var result = VehicleStatus.AVAILABLE
            try {
                result = VehicleStatus.getStatusDescription(KeysManager.GetStatus())
            } catch (e: Exception) {
                Log.e("getStatus", e.message.toString())
            }
            return result
        }

    val previousStatus: VehicleStatus
        get() {
            // Any failure is swallowed without logging and yields AVAILABLE.
            var result: VehicleStatus = VehicleStatus.AVAILABLE
            try {
                result = VehicleStatus.getStatusDescription(KeysManager.GetPreviousStatus())
            } catch (e: Exception) {
            }
            return result
        }
}
