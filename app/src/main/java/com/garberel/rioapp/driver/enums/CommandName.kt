/*
 * Command identifiers whose toString returns the given string in place of the constant name, so
 * string use gives the hyphenated value.
 */
package com.garberel.rioapp.driver.enums

enum class CommandName(private val value: String) {
    REQUEST_BATTERY_OPTIMIZATION("request-battery-optimization"),
    CHECK_BATTERY_OPTIMIZATION("check-battery-optimization"),
    ENABLE_SERVICE_LOCATION("enable-service-location"),
    REJECT_SERVICE_BY_TIME("reject-service-by-time"),
    PERMISSION_REQUEST("permission-request"),
    VELOCITY_OF_ALERT("velocity_of_alert"),
    SEND_MESSAGE_NEAR("send-message-near"),
    CALL_USER_REJECT("call-user-reject"),
    POSTPONE_SERVICE("postpone-service"),
    NAVIGATION_MAPS("navigation-maps"),
    SUBSCRIPTION_QOS("finish-service"),
    VIBRATE_SERVICE("vibrate-service"),
    LOGOUT_SESSION("logout-session"),
    ACCEPT_SERVICE("accept-service"),
    REJECT_SERVICE("reject-service"),
    NETWORK_STATUS("network-status"),
    ALERT_VELOCITY("alert-velocity"),
    CANCEL_SERVICE("cancel-service"),
    FINISH_SERVICE("finish-service"),
    CALCULATE_RATE("calculate-rate"),
    START_SERVICE("start-service"),
    SHARE_CONTENT("share-content"),
    CHANGE_STATUS("change-status"),
    LAST_LOCATION("last-location"),
    GET_CODE_AREA("get-code-area"),
    FINANCE_LIST("finance-list"),
    LIGHT_SENSOR("light-sensor"),
    DRIVER_PANIC("driver-panic"),
    INIT_SERVICE("init-service"),
    SEND_MESSAGE("send-message"),
    ACCEPT_OFFER("accept-offer"),
    TURN_ON_GPS("turn-on-gps"),
    GET_VERSION("get-version"),
    LAUNCH_APP("launch-app"),
    SHOW_TOAST("show-toas"),
    CALL_USER("call-user"),
    INIT_BOOT("init-boot"),
    GET_IMEI("get-imei"),
    GO_HOME("go-home");


    /**
     * Overridden so string templates and concatenation produce the stored value, for example
     * "go-home" for GO_HOME.
     */
    override fun toString(): String {
        return value
    }
}
