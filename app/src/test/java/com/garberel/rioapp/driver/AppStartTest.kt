/*
 * Checks what MainActivity's startup leaves behind: a launched request for overlay permission, and
 * handlers on the call and taximeter channels that answer known methods and decline unknown ones.
 */
package com.garberel.rioapp.driver

import com.garberel.rioapp.driver.AndroidHost.Companion.CALLS
import com.garberel.rioapp.driver.AndroidHost.Companion.TAXIMETER
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Each instance starts its own host, so MainActivity is set up, with the taximeter listener
     * and the result receiver in place, before any test method runs.
     */
    private val host = AndroidHost().start()

    @After
    fun close() = host.close()

    @Test
    fun startRegistersPluginsAndChannelsAndAsksForOverlay() {
        assertTrue(host.output.any {
            it == "activity: action=android.settings.action.MANAGE_OVERLAY_PERMISSION data=package:com.garberel.rioapp.driver"
        })
        assertEquals("reply get-version: 2.3.0", host.call(CALLS, "get-version", null))
        assertEquals("notImplemented no-such-method", host.call(CALLS, "no-such-method", null))
        // No trip is stored: the plugin's handler answers null, where an absent one would not answer.
        assertEquals("reply get-distance: null", host.call(TAXIMETER, "get-distance", 7))
    }
}
