/*
 * Checks the night-timing astronomy. NightClock.darkWindow returns the dark period for a date,
 * site and darkness limit as an epoch-second range. AltitudeCalculator.nightAltitudes samples a
 * fixed right ascension and declination across a Night, pairing each altitude with the horizon
 * height.
 */
package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.DarknessLimit
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import org.junit.jupiter.api.Test
import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class NightClockTest {
    @Test
    fun `the dark window of an equinox night on the equator and none at midsummer in London`() {
        // At the equator on 20 March 2024 the Sun reaches -18 degrees at 19:19 UT and again at 04:55 UT.
        val window = NightClock.darkWindow(LocalDate.of(2024, 3, 20), Location(0.0, 0.0), DarknessLimit.ASTRONOMICAL)
        // The 180 s tolerance allows up to three minutes of difference from the reference times in
        // either direction.
        assertTrue(abs(window.first - Instant.parse("2024-03-20T19:19:25Z").epochSecond) < 180)
        assertTrue(abs(window.last - Instant.parse("2024-03-21T04:55:10Z").epochSecond) < 180)

        val london = Location(51.5, -0.1, timezoneId = "Europe/London")
        val midsummer = NightClock.darkWindow(LocalDate.of(2024, 6, 21), london, DarknessLimit.ASTRONOMICAL)
        // Where the Sun never sinks far enough, the window is empty. It is encoded as last equal
        // to first minus one, the usual shape of an empty LongRange.
        assertTrue(midsummer.isEmpty())
        assertEquals(midsummer.first - 1, midsummer.last)
    }

    @Test
    fun `chart samples give a star's altitude at a known place and time`() {
        // Meeus, Astronomical Algorithms, example 13.b: altitude 15.1249 degrees at the US Naval Observatory.
        val start = Instant.parse("1987-04-10T19:21:00Z").epochSecond
        val usno = Location(38.921389, -77.065556)
        // Both bounds and the range cover the same single hour, starting at the reference instant.
        val night = Night(start, start + 3600, start..start + 3600)
        // The horizon profile has a single point, and the first sample reports a horizon height of
        // 20 degrees.
        val altitudes = AltitudeCalculator.nightAltitudes(347.3193375, -6.719892, usno, night, 0.0, HorizonProfile(listOf(0.0 to 20.0)))
        val first = altitudes.samples.first()
        assertEquals(15.1249, first.altitudeDeg, 0.5)
        assertEquals(20.0, first.horizonDeg, 1e-9)
        // The star sits near 15 degrees, below that 20 degree horizon, so no part of the hour
        // counts as usable.
        assertTrue(altitudes.usableRanges.isEmpty())
    }
}
