package com.garberel.rioapp.driver.utils.keys

import com.garberel.rioapp.driver.utils.KeysConfig

/**
 * Settings of the BUGATAXI build: its own names, with the default build's other settings.
 */
object KeysBuga : KeysConfig by KeysRio {
    override val COMPANY_NAME = "bugataxi"
    override val COMPANY_NAME_DISPLAY = "Bugataxi"
    override val PREF_NAME_CONF = "bugataxi_conf"
    override val NOTIFICATION_CHANEL_OPEN_APP = COMPANY_NAME + "545C"
    override val MQTT_USERNAME = COMPANY_NAME
}
