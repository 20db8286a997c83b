package com.garberel.rioapp.driver.utils.keys

/** Settings of the GESTTAXI build. */
object KeysGesttaxi : CompanyKeys("gesttaxi", "Gesttaxi")
