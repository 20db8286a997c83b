/*
 * Answer type codes whose toString returns a string equal to the constant's name.
 */
package com.garberel.rioapp.driver.enums

enum class TypeAnswer(private val value : String)  {
    OF("OF"),
    OFC("OFC"),
    OFA("OFA"),
    SSI("SSI"),
    SSACA("SSACA"),
    SSCA("SSCA"),
    LA("LA"),
    SA("SA"),
    SRA("SRA"),
    SC("SC"),
    IM("IM"),
    CS("CS"),
    RP("RP"),
    VP("VP"),
    VD("VD"),
    VRS("VRS"),
    SAC("SAC"),
    CCV("CCV"),
    UMCV("UMCV"),
    UMRC("UMRC"),
    LOGOUT("LOGOUT")
    ;
    override fun toString(): String {
        return value
    }
}
