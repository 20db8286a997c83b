package com.garberel.rioapp.driver.utils.keys

/** Settings of the BUGATAXI build. */
object KeysBuga : CompanyKeys("bugataxi", "Bugataxi")
