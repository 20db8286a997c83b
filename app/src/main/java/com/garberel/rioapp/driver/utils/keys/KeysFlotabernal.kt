package com.garberel.rioapp.driver.utils.keys

import com.garberel.rioapp.driver.utils.KeysConfig

/**
 * Settings of the FLOTABERNAL build: its own names, with the default build's other settings.
 */
object KeysFlotabernal : KeysConfig by KeysRio {
    override val COMPANY_NAME = "flotabernal"
    override val COMPANY_NAME_DISPLAY = "Flotabernal"
    override val PREF_NAME_CONF = "flotabernal_conf"
    override val NOTIFICATION_CHANEL_OPEN_APP = COMPANY_NAME + "545C"
    override val MQTT_USERNAME = COMPANY_NAME
}
