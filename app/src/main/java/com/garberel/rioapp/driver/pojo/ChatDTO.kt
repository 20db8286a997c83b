/*
 * Mutable three-field holder whose properties stay null until assigned.
 */
package com.garberel.rioapp.driver.pojo

class ChatDTO {
    var serviceId: Long? = null
    var message: String? = null
    var vehicle: String? = null
}
