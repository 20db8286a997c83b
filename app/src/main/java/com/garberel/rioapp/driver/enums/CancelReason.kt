/*
 * Cancellation reasons, each carrying an explicit integer code, not its ordinal.
 */
package com.garberel.rioapp.driver.enums

enum class CancelReason(val reason: Int) {
    VEHICLE_FAILURE(1),
    BREAKING_RULES(2),
    USER_NOT_FOUND(4),
    INACCESSIBLE_AREA(3)
}
