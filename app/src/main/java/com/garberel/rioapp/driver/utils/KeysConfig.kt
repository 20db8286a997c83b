/*
 * Lists the per-company settings each company object supplies: names, icon resource, broker host,
 * MQTT credentials, offer factor, feature flags and notification ids.
 */
package com.garberel.rioapp.driver.utils

interface KeysConfig {
    val COMPANY_NAME: String

    val COMPANY_NAME_DISPLAY: String

    val PREF_NAME_CONF: String

    val ICON_RESOURCE: Int

    val IP_RABBIT_PROD: String

    val OFFER_FACTOR: Float

    val IS_TAXIMETER_ENABLE: Boolean

    val IS_VALIDATE_FAKE_ENABLE: Boolean

    val NOTIFICATION_ID: Int

    val NOTIFICATION_GLOBAL_ID: Int

    val NOTIFICATION_CHANEL_OPEN_APP: String

    val RECEIVE_BROADCAST_CHANNEL: Int

    val MQTT_PASSWORD: String

    val MQTT_USERNAME: String
}
