package com.garberel.rioapp.driver.utils.keys

/** Settings of the SANJUAN build. */
object KeysSanjuan : CompanyKeys("sanjuan", "Sanjuan")
