package com.garberel.rioapp.driver.utils.keys

/** Settings of the BESTEN build. */
object KeysBesten : CompanyKeys("besten", "Besten")
