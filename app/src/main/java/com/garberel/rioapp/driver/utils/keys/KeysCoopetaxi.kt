package com.garberel.rioapp.driver.utils.keys

import com.garberel.rioapp.driver.utils.KeysConfig

/**
 * Settings of the COOPETAXI build: its own names, with the default build's other settings.
 */
object KeysCoopetaxi : KeysConfig by KeysRio {
    override val COMPANY_NAME = "coopetaxi"
    override val COMPANY_NAME_DISPLAY = "Coopetaxi"
    override val PREF_NAME_CONF = "coopetaxi_conf"
    override val NOTIFICATION_CHANEL_OPEN_APP = COMPANY_NAME + "545C"
    override val MQTT_USERNAME = COMPANY_NAME
}
