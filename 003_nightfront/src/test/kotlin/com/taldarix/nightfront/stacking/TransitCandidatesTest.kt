/*
 * Checks transit prediction against a local server that serves a planet database. Ephemerides are
 * fetched over HTTP, a night is built for a location and darkness limit, and the candidates are
 * filtered to one planet. The server is stopped in finally even when an assertion fails.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.astro.Night
import com.taldarix.nightfront.model.DarknessLimit
import com.taldarix.nightfront.model.Location
import org.junit.jupiter.api.Test
import stubs.transits.TransitServer
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TransitCandidatesTest {
    @Test
    fun `tonight's transit of a planet of known ephemeris, with ingress, mid and egress`() {
        val server = TransitServer()
        val port = server.start()
        try {
            val planets = TransitEphemerides.fetch("http://127.0.0.1:$port/database/planets_json")
            val munich = Location(48.14, 11.58, 520.0, "Europe/Berlin")
            val night = Night.of(LocalDate.of(2026, 8, 30), munich, DarknessLimit.ASTRONOMICAL)
            val zone = ZoneId.of("Europe/Berlin")
            val transits = TransitEphemerides.candidates(planets, night, munich, 30.0, zone).filter { it.name == "HD189733b" }
            assertEquals(1, transits.size)
            val t = transits.single()
            // Epoch 3157 of T0 = 2454279.436714 BJD, P = 2.21857567 d: 23:31 UTC at the barycentre, some 6.5 min
            // later than on Earth, which stands between the Sun and the star in late August.
            val barycentric = ((2454279.436714 + 3157 * 2.21857567 - 2440587.5) * 86400).toLong()
            // Subtracting 2440587.5, the Julian date of the Unix epoch, and multiplying by 86400
            // seconds per day puts the barycentric mid-transit in Unix seconds; the 600 s margin
            // covers the few minutes' shift described above.
            assertTrue(abs(t.midSec - barycentric) < 600, "mid ${t.midSec} vs $barycentric")
            // Ingress and egress lie 3289 s on either side of mid-transit.
            assertEquals(t.midSec - 3289, t.ingressSec)
            assertEquals(t.midSec + 3289, t.egressSec)
            // The three times are formatted as hours and minutes in the given zone.
            assertEquals(listOf("00:29", "01:24", "02:19"), listOf(t.ingress, t.mid, t.egress))
            assertEquals("Full", t.observable)
        } finally {
            server.stop()
        }
    }
}
