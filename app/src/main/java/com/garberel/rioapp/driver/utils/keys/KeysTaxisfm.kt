package com.garberel.rioapp.driver.utils.keys

import com.garberel.rioapp.driver.utils.KeysConfig

/**
 * Settings of the TAXISFM build: its own names, with the default build's other settings.
 */
object KeysTaxisfm : KeysConfig by KeysRio {
    override val COMPANY_NAME = "taxisfm"
    override val COMPANY_NAME_DISPLAY = "Taxisfm"
    override val PREF_NAME_CONF = "taxisfm_conf"
    override val NOTIFICATION_CHANEL_OPEN_APP = COMPANY_NAME + "545C"
    override val MQTT_USERNAME = COMPANY_NAME
}
