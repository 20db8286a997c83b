package com.garberel.rioapp.driver.utils.keys

/** Settings of the RIOAPP build, the default. */
object KeysRio : CompanyKeys("rioapp", "Rioapp")
