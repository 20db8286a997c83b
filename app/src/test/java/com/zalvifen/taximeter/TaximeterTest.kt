/*
 * Tests of the taximeter plugin driven on the TAXIMETER channel through AndroidHost, with the main
 * looper's clock advanced by Robolectric. The app's trip updates are read from the output lines
 * that record invoke calls of new-update-trip, parsed as JSON. They cover accepting and dropping
 * location fixes, idle time, resuming a trip saved in DBHelper, and finishing without a bound
 * service. The last test checks the speed rule directly.
 */
package com.zalvifen.taximeter

import android.os.Looper
import com.fasterxml.jackson.databind.ObjectMapper
import com.garberel.rioapp.driver.AndroidHost
import com.garberel.rioapp.driver.AndroidHost.Companion.TAXIMETER
import com.zalvifen.taximeter.helps.DBHelper
import com.zalvifen.taximeter.helps.TaximeterUtils
import com.zalvifen.taximeter.models.Trip
import java.time.Duration
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The taximeter plugin on the `taximeter` channel. */
@RunWith(RobolectricTestRunner::class)
class TaximeterTest {
    private val host = AndroidHost().start()

    @After
    fun close() = host.close()

    /**
     * The first ": " ends the prefix, so what follows it is the update's JSON.
     */
    private fun updates() = host.output.filter { it.startsWith("invoke taximeter new-update-trip: ") }
        .map { ObjectMapper().readTree(it.substringAfter(": ")) }

    @Test
    fun tripCountsPlausibleFixesAndIdleTimeUntilFinished() {
        // This fix comes before init-service, so it is where the trip starts.
        host.location(4.61, -74.08, 0f)
        assertEquals("reply init-service: true", host.call(TAXIMETER, "init-service", 501))
        assertTrue(host.output.contains("service bound: com.zalvifen.taximeter.service.TaximeterService"))
        assertTrue(host.output.contains("notification: Taximetro"))
        host.pass(3000)
        // 0.0002° of latitude is about 22.2 m, and in 3 s that is about 27 km/h, within the speed
        // rule.
        host.location(4.6102, -74.08, 6f) // 22 m in 3 s
        host.pass(1000)
        host.location(4.70, -74.08, 6f) // 10 km in a second: dropped
        // Only the fix at 4.6102 produced an update; the 10 km jump produced none.
        val update = updates().single()
        assertEquals(501, update["id"].asInt())
        assertEquals(22.1, update["distance"].asDouble(), 0.5)

        val trip = ObjectMapper().readTree(host.call(TAXIMETER, "get-distance", 501).removePrefix("reply get-distance: "))
        assertEquals(update["distance"], trip["distance"])
        // The stored position is the last accepted fix, not the dropped one at 4.70.
        assertEquals(4.6102, trip["lat"].asDouble(), 1e-9)

        // 4.8 s after the last fix, then 60 idle ticks of 1.005 s, add 60 to the sum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66))
        host.serve()
        assertEquals(60, updates().last()["sum"].asInt())

        assertEquals("reply finish-service: true", host.call(TAXIMETER, "finish-service", null))
        assertTrue(host.output.contains("service stopped: com.zalvifen.taximeter.service.TaximeterService"))
        // After finishing, the trip for 501 is gone, so the reply carries null.
        assertEquals("reply get-distance: null", host.call(TAXIMETER, "get-distance", 501))
        assertFalse(host.output.any { it.startsWith("toast") })
    }

    @Test
    fun storedTripIsResumed() {
        // A saved trip with id 502, a sum of 30 and 120.0 metres; init-service with the same id
        // must continue from it.
        DBHelper.getInstance(host.activity)!!.saveStateTrip(Trip(502, Date(), 30, 120.0, 4.61, -74.08))
        host.call(TAXIMETER, "init-service", 502)
        val resumed = updates().first()
        assertEquals("502 30 120.0", "${resumed["id"]} ${resumed["sum"]} ${resumed["distance"]}")
        host.call(TAXIMETER, "finish-service", null)
    }

    @Test
    fun finishWithoutInitAndATripWithoutAFixStopCleanly() {
        shadowOf(host.app).setUnbindServiceShouldThrowIllegalArgument(true) // as Android, for a connection not bound
        // Finishing when nothing is bound must still reply true, even though unbind now throws
        // IllegalArgumentException.
        assertEquals("reply finish-service: true", host.call(TAXIMETER, "finish-service", null))
        shadowOf(host.app).setUnbindServiceShouldThrowIllegalArgument(false)
        host.call(TAXIMETER, "init-service", 503) // no fix yet, so no trip
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66)) // the clock adds its 60 s
        // Finishing after the clock ran with no trip still replies true and stops the service.
        assertEquals("reply finish-service: true", host.call(TAXIMETER, "finish-service", null))
        assertTrue(host.output.contains("service stopped: com.zalvifen.taximeter.service.TaximeterService"))
    }

    @Test
    fun speedRuleAcceptsBelowSeventyKilometresAnHour() {
        // Each case is metres divided by the seconds since the date, times 3.6. For example, 150 /
        // 10 × 3.6 = 54 is accepted and 200 / 10 × 3.6 = 72 is rejected.
        val tenSecondsAgo = Date(System.currentTimeMillis() - 10000)
        assertTrue(TaximeterUtils.validateVelocityTrip(tenSecondsAgo, 150.0)) // 54 km/h
        assertFalse(TaximeterUtils.validateVelocityTrip(tenSecondsAgo, 200.0)) // 72 km/h
        val twoMinutesAgo = Date(System.currentTimeMillis() - 120000)
        assertTrue(TaximeterUtils.validateVelocityTrip(twoMinutesAgo, 2000.0)) // 60 km/h
        assertFalse(TaximeterUtils.validateVelocityTrip(twoMinutesAgo, 2500.0)) // 75 km/h
    }
}
