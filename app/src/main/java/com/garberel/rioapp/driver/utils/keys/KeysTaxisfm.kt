package com.garberel.rioapp.driver.utils.keys

/** Settings of the TAXISFM build. */
object KeysTaxisfm : CompanyKeys("taxisfm", "Taxisfm")
