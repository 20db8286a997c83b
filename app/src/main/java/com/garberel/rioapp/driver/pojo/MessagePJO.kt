/*
 * Mutable holder with no behavior; apart from latitude and longitude, every property is nullable
 * and starts null.
 */
package com.garberel.rioapp.driver.pojo

import java.util.Date

class MessagePJO {
    var status: String? = null
    var date: Date? = null
    var type: String? = null
    var distance: Int? = null
    var heading: Double? = null
    var speed: Double? = null
    var serviceId: Long? = null
    var serviceAcceptanceType: String? = null
    var imei: String? = null
    var vehicle: String? = null
    var driverCode: String? = null
    var previousStatus: String? = null
    var time: Int? = null
    var identifier: String? = null
    var plataformaCodigo: String? = null
    /**
     * These coordinates are non-null Floats starting at 0f, so an unset position reads as 0, 0
     * rather than null.
     */
    var latitude = 0f
    var longitude = 0f
    var version:String? = null
    var sistemaOperativo:String? = null
    var serviceOperation:String? = null
    var serviceCancelReason:String? = null
    var serviceType:String? = null
    var serviceAssignmentAnswer:String? = null

    var servicePostponeTime:Int? = null

}
