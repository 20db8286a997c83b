package com.garberel.rioapp.driver.utils.keys

/** Settings of the COOPETAXI build. */
object KeysCoopetaxi : CompanyKeys("coopetaxi", "Coopetaxi")
