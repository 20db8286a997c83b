/*
 * Estimates the distance between two latitude/longitude points by treating degree differences as
 * flat x/y offsets and scaling the straight-line result by 112000.
 */
package com.garberel.rioapp.driver.utils

import kotlin.math.pow
import kotlin.math.sqrt

class GeoReferencia {
    companion object {
        @JvmStatic
        fun distanceBetweenPoints(
            lat1: Float,
            lng1: Float,
            lat2: Float,
            lng2: Float
        ): Float {
            return try {
                // Example: lat diff 0.03 and lng diff 0.04 give sqrt(0.0009+0.0016)=0.05, times
                // 112000 = 5600. Any exception yields 0F.
                val la = lat1 - lat2
                val lo = lng1 - lng2
                (sqrt(la.toDouble().pow(2.0) + lo.toDouble().pow(2.0)) * 112000).toFloat()
            } catch (e: Exception) {
                0F
            }
        }
    }
}
