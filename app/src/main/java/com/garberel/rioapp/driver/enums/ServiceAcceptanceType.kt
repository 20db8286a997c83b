/*
 * Service acceptance kinds; only ASIGNACION is defined.
 */
package com.garberel.rioapp.driver.enums

enum class ServiceAcceptanceType {
    ASIGNACION
}
