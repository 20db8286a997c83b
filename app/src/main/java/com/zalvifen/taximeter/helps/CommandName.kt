/*
 * Names the channel methods and maps each one, through toString, to the string sent over the
 * method channel.
 */
package com.zalvifen.taximeter.helps

enum class CommandName(private val value: String) {
    INIT_SERVICE("init-service"),
    FINISH_SERVICE("finish-service"),
    GET_TRIP_STATE("get-distance"),
    NEW_UPDATE_TRIP("new-update-trip");

    override fun toString(): String {
        return value
    }
}
