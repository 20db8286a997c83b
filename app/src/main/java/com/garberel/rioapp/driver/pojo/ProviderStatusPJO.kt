/*
 * Mutable holder whose four status flags start false, while speed and type start null.
 */
package com.garberel.rioapp.driver.pojo

class ProviderStatusPJO {
    var statusWifi: Boolean? = false
    var statusGPS: Boolean? = false
    var statusMobile: Boolean? = false
    var statusOptimization: Boolean? = false
    var speed: Double? = null
    var type: String? = null
}
