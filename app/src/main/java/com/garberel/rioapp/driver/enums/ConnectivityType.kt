/*
 * Connectivity states with the integer codes that NetworkUtil results are compared against.
 */
package com.garberel.rioapp.driver.enums

enum class ConnectivityType(val status: Int) {
    TYPE_NOT_CONNECTED(0),
    TYPE_WIFI(1),
    TYPE_MOBILE(2)

}
