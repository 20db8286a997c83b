package com.garberel.rioapp.driver.pojo

/**
 * Both coordinates stay null until a fix is known.
 */
class LocationDTO {
    var latitude: Double? = null
    var longitude: Double? = null
}
