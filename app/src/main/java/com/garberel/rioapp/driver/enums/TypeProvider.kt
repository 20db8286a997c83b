/*
 * Provider kinds; toString returns the stored string, identical to the name.
 */
package com.garberel.rioapp.driver.enums

enum class TypeProvider(private val value:String) {
    NETWORK_PROVIDER("NETWORK_PROVIDER"),
    MOBILE_PROVIDER("MOBILE_PROVIDER"),
    WIFI_PROVIDER("WIFI_PROVIDER"),
    GPS_PROVIDER("GPS_PROVIDER"),
    BATTERY("BATTERY");

    override fun toString(): String {
        return value
    }
}
