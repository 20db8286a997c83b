/*
 * Holds one shared Jackson ObjectMapper and turns objects into JSON strings. serialize always goes
 * through getInstance, which returns null instead of throwing on a JsonProcessingException.
 */
package com.garberel.rioapp.driver.utils

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

object JSONObjectMapper {
    var objectMapper: ObjectMapper = ObjectMapper()

    fun getInstance(): ObjectMapper {
        if (objectMapper == null) {
            objectMapper = ObjectMapper()
        }
        // Reapplied on every call, so even a mapper assigned to the public objectMapper var
        // ignores unknown properties when deserializing.
        objectMapper.configure(
            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
            false
        )
        return objectMapper
    }

    fun serialize(message: Any): String? {
        var jsonString: String? = null
        try {
            jsonString = getInstance().writeValueAsString(message)
        } catch (e: JsonProcessingException) {
            // serialization failures yield null
        }
        return jsonString
    }
}
