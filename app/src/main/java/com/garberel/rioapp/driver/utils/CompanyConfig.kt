/*
 * Maps each Company value, keyed by its toString() text, to that company's KeysConfig object, and
 * picks one of them as the app's default. Keys reads all of its per-company values through
 * getDefault, so whichever entry this lookup finds sets the values used across the app.
 */
package com.garberel.rioapp.driver.utils

import com.garberel.rioapp.driver.enums.Company
import com.garberel.rioapp.driver.utils.keys.KeysBesten
import com.garberel.rioapp.driver.utils.keys.KeysBuga
import com.garberel.rioapp.driver.utils.keys.KeysCoopetaxi
import com.garberel.rioapp.driver.utils.keys.KeysFlotabernal
import com.garberel.rioapp.driver.utils.keys.KeysGesttaxi
import com.garberel.rioapp.driver.utils.keys.KeysRio
import com.garberel.rioapp.driver.utils.keys.KeysSanjuan
import com.garberel.rioapp.driver.utils.keys.KeysServitaxi
import com.garberel.rioapp.driver.utils.keys.KeysTaxisfm

object CompanyConfig {
    /**
     * Keys are strings rather than Company values, so getDefault can look up by a literal; if two
     * toString() results were equal, mapOf would keep only the later entry.
     */
    private val config: Map<String, KeysConfig> = mapOf(
        Company.RIOAPP.toString() to KeysRio,
        Company.BUGATAXI.toString() to KeysBuga,
        Company.SANJUAN.toString() to KeysSanjuan,
        Company.BESTEN.toString() to KeysBesten,
        Company.SERVITAXI.toString() to KeysServitaxi,
        Company.FLOTABERNAL.toString() to KeysFlotabernal,
        Company.GESTTAXI.toString() to KeysGesttaxi,
        Company.TAXISFM.toString() to KeysTaxisfm,
        Company.COOPETAXI.toString() to KeysCoopetaxi,
    )

    /**
     * Succeeds only when some Company's toString() equals this literal exactly; otherwise it
     * throws NullPointerException, and that throw happens as soon as Keys is first initialized.
     */
    fun getDefault(): KeysConfig = config["com.garberel.rioapp.driver"] ?: throw NullPointerException()
}
