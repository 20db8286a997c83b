/*
 * Maps each company to a package-style identifier string returned by toString.
 */
package com.garberel.rioapp.driver.enums

enum class Company(private val value: String) {
    BUGATAXI("com.rioapp.bugataxi.driver"),
    SANJUAN("com.rioapp.sanjuan.driver"),
    BESTEN("com.rioapp.besten.driver"),
    SERVITAXI("com.rioapp.servitaxi.driver"),
    FLOTABERNAL("com.rioapp.flotabernal.driver"),
    COOPETAXI("com.rioapp.coopetaxi.driver"),
    GESTTAXI("com.rioapp.gesttaxi.driver2"),
    TAXISFM("com.rioapp.taxisfm.driver"),
    RIOAPP("com.garberel.rioapp.driver");


    /**
     * String conversion gives the identifier, for example "com.rioapp.besten.driver" for BESTEN.
     */
    override fun toString(): String {
        return value
    }
}
