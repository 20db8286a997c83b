package com.garberel.rioapp.driver.utils.keys

import com.garberel.rioapp.driver.utils.KeysConfig

/**
 * Settings of the SANJUAN build: its own names, with the default build's other settings.
 */
object KeysSanjuan : KeysConfig by KeysRio {
    override val COMPANY_NAME = "sanjuan"
    override val COMPANY_NAME_DISPLAY = "Sanjuan"
    override val PREF_NAME_CONF = "sanjuan_conf"
    override val NOTIFICATION_CHANEL_OPEN_APP = COMPANY_NAME + "545C"
    override val MQTT_USERNAME = COMPANY_NAME
}
