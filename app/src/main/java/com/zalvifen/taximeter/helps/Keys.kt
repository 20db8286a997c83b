/*
 * Constants shared by the plugin and its service.
 */
package com.zalvifen.taximeter.helps

object Keys {
    const val UPDATE_TIME = 1000
    const val DISTANCE_FOR_UPDATE = 10
    const val CHANNEL_ID = "channel_01"
    const val NOTIFICATION_ID = 12345678
    const val COMPANY_NAME = "Taximetro"
    /**
     * Request code given to createPendingResult and matched in onActivityResult, so both must use
     * this same value.
     */
    const val PARAM_CODE_UPDATE_TRIP = 2249
    /**
     * Extra keys for the service's PendingIntent and for the trip-update string read in
     * onActivityResult.
     */
    const val PARAM_INTENT = "pendingIntent"
    const val PARAM_UPDATE_TRIP = "trip_taximeter"

    const val WAIT_TIME: Int = 60
    const val DELAY_TIME_ML: Long = 1005L
    const val TEST_DELAY: Long = 4800L
    // the cost asociated unit
    const val distanceOfCost = 78
    const val dbVersion = 1
    const val tableName = "zalvifen"
    const val maxSpeed = 70
}
