package com.garberel.rioapp.driver.utils.keys

import com.garberel.rioapp.driver.R
import com.garberel.rioapp.driver.utils.KeysConfig

/**
 * Settings of one company's build. COMPANY_NAME prefixes every topic and the MQTT client id, and
 * names the preferences file, the notification channel and the broker user; IP_RABBIT_PROD is the
 * broker's host:port. The other settings are the same for every build.
 */
open class CompanyKeys(
    final override val COMPANY_NAME: String,
    final override val COMPANY_NAME_DISPLAY: String
) : KeysConfig {
    override val PREF_NAME_CONF = COMPANY_NAME + "_conf"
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
