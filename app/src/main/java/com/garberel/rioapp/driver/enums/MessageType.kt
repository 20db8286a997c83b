/*
 * Message type codes, used by their constant names alone.
 */
package com.garberel.rioapp.driver.enums

enum class MessageType {
    VL,
    VLO,
    VPB,
    VSR,
    VSM,
    VCUM,
    VN,
    VSAA,
    VD,
    VRS
}
