package com.garberel.rioapp.driver.utils.keys

import com.garberel.rioapp.driver.R
import com.garberel.rioapp.driver.utils.KeysConfig

/**
 * Settings of the RIOAPP build, the default. COMPANY_NAME prefixes every topic and the MQTT
 * client id; IP_RABBIT_PROD is the broker's host:port.
 */
object KeysRio : KeysConfig {
    override val COMPANY_NAME = "rioapp"
    override val COMPANY_NAME_DISPLAY = "Rioapp"
    override val PREF_NAME_CONF = "rioapp_conf"
    override val ICON_RESOURCE = R.drawable.ic_launcher
    override val IP_RABBIT_PROD = "localhost:1883"
    override val OFFER_FACTOR = 1f
    override val IS_TAXIMETER_ENABLE = true
    override val IS_VALIDATE_FAKE_ENABLE = true
    override val NOTIFICATION_ID = 1
    override val NOTIFICATION_GLOBAL_ID = 2
    override val NOTIFICATION_CHANEL_OPEN_APP = COMPANY_NAME + "545C"
    override val RECEIVE_BROADCAST_CHANNEL = 3
    override val MQTT_PASSWORD = ""
    override val MQTT_USERNAME = COMPANY_NAME
}
