package com.garberel.rioapp.driver.utils.keys

import com.garberel.rioapp.driver.utils.KeysConfig

/**
 * Settings of the SERVITAXI build: its own names, with the default build's other settings.
 */
object KeysServitaxi : KeysConfig by KeysRio {
    override val COMPANY_NAME = "servitaxi"
    override val COMPANY_NAME_DISPLAY = "Servitaxi"
    override val PREF_NAME_CONF = "servitaxi_conf"
    override val NOTIFICATION_CHANEL_OPEN_APP = COMPANY_NAME + "545C"
    override val MQTT_USERNAME = COMPANY_NAME
}
