/*
 * Exposes the default company's KeysConfig values as plain top-level properties, alongside fixed
 * topic suffixes, timings and key names. The per-company values are read once, when Keys is first
 * accessed, through CompanyConfig.getDefault. If that lookup throws, initializing Keys fails.
 * Derived strings such as the topic prefixes and broker URL are built during the same
 * initialization. They depend on declaration order, so COMPANY_NAME and IP_RABBIT_PROD must stay
 * above the properties that use them.
 */
package com.garberel.rioapp.driver.utils

object Keys {
    private const val ISDEBUG = false
    // CUSTOM KEYS
    val COMPANY_NAME: String = CompanyConfig.getDefault().COMPANY_NAME
    val COMPANY_NAME_DISPLAY: String = CompanyConfig.getDefault().COMPANY_NAME_DISPLAY
    val PREF_NAME_CONF: String = CompanyConfig.getDefault().PREF_NAME_CONF
    val ICON_RESOURCE: Int = CompanyConfig.getDefault().ICON_RESOURCE
    val IP_RABBIT_PROD: String = CompanyConfig.getDefault().IP_RABBIT_PROD
    val OFFER_FACTOR: Float = CompanyConfig.getDefault().OFFER_FACTOR
    val IS_TAXIMETER_ENABLE: Boolean = CompanyConfig.getDefault().IS_TAXIMETER_ENABLE
    val IS_VALIDATE_FAKE_ENABLE: Boolean = CompanyConfig.getDefault().IS_VALIDATE_FAKE_ENABLE
    val NOTIFICATION_ID: Int = CompanyConfig.getDefault().NOTIFICATION_ID
    val NOTIFICATION_GLOBAL_ID: Int = CompanyConfig.getDefault().NOTIFICATION_GLOBAL_ID
    /**
     * Built from COMPANY_NAME plus a fixed suffix, not taken from KeysConfig's own
     * NOTIFICATION_CHANEL_OPEN_APP member.
     */
    val NOTIFICATION_CHANEL_OPEN_APP: String = COMPANY_NAME + "545C"
    val RECEIVE_BROADCAST_CHANNEL: Int = CompanyConfig.getDefault().RECEIVE_BROADCAST_CHANNEL
    /**
     * Prefix is COMPANY_NAME directly followed by "offer-", with no separator in between.
     */
    val OFFER_TOPIC = COMPANY_NAME + "offer-"
    val BROADCAST_TOPIC = COMPANY_NAME + "broadcast-"
    // TOPICS
    const val SCHEDULED_TOPIC = "-scheduled"
    const val FINANCES_TOPIC = "-finances"

    // BASIC CONFIG
    val MQTT_PASSWORD: String = CompanyConfig.getDefault().MQTT_PASSWORD
    val MQTT_USERNAME: String = CompanyConfig.getDefault().MQTT_USERNAME
    /**
     * Plain tcp scheme plus the configured host, with no port added here.
     */
    val MQTT_BROKER_URL = "tcp://" + IP_RABBIT_PROD

    /**
     * TIME_QS0_SUSCRIBE and TIME_REPORT_STATUS are Long, the others Int, so callers needing a Long
     * must convert the rest.
     */
    const val TIMEOUT = 20000
    const val TIME_QS0_SUSCRIBE = 30000L
    const val TIME_REPORT_STATUS = 10000L
    const val TIME_NEW_OFFER = 15000
    const val TIME_CONFIRMACION_SERVICIO = 10000
    const val TIME_NEW_SERVICE = 10000
    const val TIME_LOCATION = 10000
    const val TIME_CHECK_STATUS = 1000
    const val TIME_SPLASH = 3000

    const val KEY_IMEI = "IMEI"
    const val KEY_CODIGO_ACCESO = "CODIGO_ACCESO"
    const val KEY_CONDUCTOR_ID = "CONDUCTOR_ID"
    const val KEY_PLACA = "PLACA"
    const val KEY_AREA = "AREA"
    const val KEY_SRA = "SRA"
    const val KEY_LATITUD = "LATITUD"
    const val KEY_LONGITUD = "LONGITUD"
    const val KEY_ALERTA_VELOCIDAD = "ALERTA_VELOCIDAD"
    const val KEY_VELOCIDAD = "VELOCIDAD"
    const val KEY_TIPO_SERVICIO_ID = "TIPO_SERVICIO_ID"
    const val KEY_SERVICE_ID_FINALIZE ="SERVICE_ID_FINALIZE"
    /**
     * The three status keys use VEHICLE_-prefixed strings that differ from their constant names.
     */
    const val KEY_AUTH_STATUS ="VEHICLE_AUTH_STATUS"
    const val KEY_STATUS= "VEHICLE_STATUS"
    const val KEY_PREVIOUS_STATUS= "VEHICLE_PREVIOUS_STATUS"
    const val KEY_INIT_BOOT ="INIT_BOOT"

}
