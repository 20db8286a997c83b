package com.zalvifen.taximeter.helps

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Turns objects into JSON text with a shared Jackson ObjectMapper.
 */
object JSONObjectMapper {
    var objectMapper: ObjectMapper = ObjectMapper()

    private val instance: ObjectMapper
        get() {
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            return objectMapper
        }

    fun serialize(message: Any): String? {
        return try {
            instance.writeValueAsString(message)
        } catch (error: JsonProcessingException) {
            null
        }
    }
}
