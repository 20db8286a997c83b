package com.garberel.rioapp.driver.utils.keys

import com.garberel.rioapp.driver.utils.KeysConfig

/**
 * Settings of the GESTTAXI build: its own names, with the default build's other settings.
 */
object KeysGesttaxi : KeysConfig by KeysRio {
    override val COMPANY_NAME = "gesttaxi"
    override val COMPANY_NAME_DISPLAY = "Gesttaxi"
    override val PREF_NAME_CONF = "gesttaxi_conf"
    override val NOTIFICATION_CHANEL_OPEN_APP = COMPANY_NAME + "545C"
    override val MQTT_USERNAME = COMPANY_NAME
}
