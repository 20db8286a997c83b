package com.garberel.rioapp.driver.utils.keys

/** Settings of the SERVITAXI build. */
object KeysServitaxi : CompanyKeys("servitaxi", "Servitaxi")
