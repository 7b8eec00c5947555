/*
 * Checks two scheduling rules. The first maps reservation windows around a fixed epoch-second
 * clock to each target's panel status. The second maps an instant to the date of its observing
 * night and decides whether a requested night date is close enough to accept. Each test builds its
 * inputs in memory and calls the rules directly, so the tests do not depend on each other.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.DarknessLimit
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.PanelStatus
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ScheduleRulesTest {
    @Test
    fun `a transit that has begun makes its target active and transit-bound, an ended visit makes its target planned`() {
        // This fixed clock makes the test independent of the wall clock. Every reservation start
        // and end below is written as a decimal string of an offset from it.
        val now = 1_800_000_000L
        val targets = listOf(
            TargetConfig("wasp12", status = PanelStatus.PLANNED),
            TargetConfig("hatp7", status = PanelStatus.ACTIVE),
        )
        val reservations = listOf(
            ReservationConfig(kind = "transit", name = "wasp12", start = (now - 600).toString(), end = (now + 3600).toString()),
            ReservationConfig(kind = "visit", name = "hatp7", start = (now - 9000).toString(), end = (now - 7200).toString()),
        )
        // The assertions expect results in input order, so wasp and hat line up with the two
        // TargetConfig entries.
        val (wasp, hat) = ScheduleRules.applyStatuses(targets, reservations, now)
        // The transit began 600 s before now and ends 3600 s after, so now lies inside it and the
        // planned target turns active.
        assertEquals(PanelStatus.ACTIVE, wasp.status)
        assertEquals(true, wasp.active)
        assertEquals("transit", wasp.timeBound)
        // The visit ended 7200 s before now, so the target that was ACTIVE drops back to PLANNED
        // and carries no time bound.
        assertEquals(PanelStatus.PLANNED, hat.status)
        assertNull(hat.timeBound)
    }

    @Test
    fun `the observing night runs noon to noon and a date more than a day off is refused`() {
        val site = Location(51.5, -0.1, timezoneId = "Europe/London")
        val lateNight = ZonedDateTime.parse("2026-10-16T02:00+01:00[Europe/London]").toEpochSecond()
        // 02:00 local time is before the noon boundary, so it still belongs to the night that
        // began the previous evening.
        assertEquals(LocalDate.of(2026, 10, 15), observingNightDate(site, DarknessLimit.ASTRONOMICAL, lateNight))
        val afterDawn = ZonedDateTime.parse("2026-10-16T07:00+01:00[Europe/London]").toEpochSecond()
        assertEquals(LocalDate.of(2026, 10, 16), observingNightDate(site, DarknessLimit.ASTRONOMICAL, afterDawn))
        // The night computed for lateNight is one day earlier than this date and is accepted. The
        // date after it is two days away and fails.
        checkNightDate(LocalDate.of(2026, 10, 16), site, lateNight)
        assertFailsWith<IllegalArgumentException> { checkNightDate(LocalDate.of(2026, 10, 17), site, lateNight) }
    }
}
