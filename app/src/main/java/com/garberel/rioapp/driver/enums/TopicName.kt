/*
 * Topic names, each prefixed with Keys.COMPANY_NAME and exposed through toString.
 */
package com.garberel.rioapp.driver.enums

import com.garberel.rioapp.driver.utils.Keys

/**
 * The prefix is read once, when the enum class is first initialized, and stored in value; with a
 * prefix "p/" STATUS_TOPIC becomes "p/status-topic".
 */
enum class TopicName(private val value: String) {
    STATUS_TOPIC(Keys.COMPANY_NAME+"status-topic"),
    SESSION_TOPIC(Keys.COMPANY_NAME+"session-topic"),
    PANIC_TOPIC(Keys.COMPANY_NAME+"panic-topic"),
    SERVICE_MANAGEMENT_TOPIC(Keys.COMPANY_NAME+"service-management-topic"),
    SERVICE_ASIGNMENT_TOPIC(Keys.COMPANY_NAME+"service-asignment-topic"),
    CHAT_TOPIC(Keys.COMPANY_NAME+"chat-topic"),
    FINANCE_TOPIC(Keys.COMPANY_NAME+"finance-topic"),
    VERSION_TOPIC(Keys.COMPANY_NAME+"version-topic"),
    OFFER_TOPIC(Keys.COMPANY_NAME+"offer-topic"),
    NEAR_TOPIC(Keys.COMPANY_NAME+"near-topic"),
    RATE_TOPIC(Keys.COMPANY_NAME+"rate-topic"),
    CALL_TOPIC(Keys.COMPANY_NAME+"call-topic"),
    ;
    override fun toString(): String {
        return value
    }
}
