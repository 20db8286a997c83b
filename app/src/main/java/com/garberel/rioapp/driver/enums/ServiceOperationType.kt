/*
 * Operations that can be applied to a service.
 */
package com.garberel.rioapp.driver.enums

enum class ServiceOperationType {
    INICIAR,
    CANCELAR,
    POSPONER,
    FINALIZAR
}
