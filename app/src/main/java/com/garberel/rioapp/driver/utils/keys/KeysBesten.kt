package com.garberel.rioapp.driver.utils.keys

import com.garberel.rioapp.driver.utils.KeysConfig

/**
 * Settings of the BESTEN build: its own names, with the default build's other settings.
 */
object KeysBesten : KeysConfig by KeysRio {
    override val COMPANY_NAME = "besten"
    override val COMPANY_NAME_DISPLAY = "Besten"
    override val PREF_NAME_CONF = "besten_conf"
    override val NOTIFICATION_CHANEL_OPEN_APP = COMPANY_NAME + "545C"
    override val MQTT_USERNAME = COMPANY_NAME
}
