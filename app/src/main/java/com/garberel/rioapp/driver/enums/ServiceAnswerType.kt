/*
 * Possible answers to a service offer, named by constant.
 */
package com.garberel.rioapp.driver.enums

enum class ServiceAnswerType {
    ACEPTADO,
    RECHAZADO,
    RECHAZADO_POR_TIEMPO,
}
