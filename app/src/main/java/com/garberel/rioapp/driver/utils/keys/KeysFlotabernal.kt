package com.garberel.rioapp.driver.utils.keys

/** Settings of the FLOTABERNAL build. */
object KeysFlotabernal : CompanyKeys("flotabernal", "Flotabernal")
