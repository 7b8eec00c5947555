/*
 * Tests the stacking planner's visit and site rules against one fixed night at a Berlin site.
 * visit() builds each reservation, and check() judges it with the same night, zone, printer,
 * target, one existing booking and the filters L and R every time. Each test then reads the
 * accepted interval or the rejection code. The other tests cover reading a saved visit back into
 * site time, a three-way merge of site fields, and the name a copied filter plan gets.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.SiteEntryConfig
import com.taldarix.nightfront.app.VisitExposureConfig
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.test.assertEquals
import kotlin.test.assertIs

class VisitAndSiteTest {
    /**
     * On 1 March 2026 Berlin is on CET (UTC+1), so 19:30 local is 18:30 UTC, which is 1772389800.
     */
    private val zone = ZoneId.of("Europe/Berlin")

    // The night of 2026-03-01 at the site, 19:30 to 05:00 local time (epoch seconds).
    private val night = 1772389800L..1772424000L

    /**
     * Every visit is on rig-1 for the one target check() knows and is dated to the night of 1
     * March. Start and end are local strings in the form yyyy-MM-dd HH:mm.
     */
    private fun visit(start: String, end: String, vararg rows: ExposureRow) = VisitReservation(
        printerId = "rig-1", targetId = "C/2025 A1", hostDate = LocalDate.of(2026, 3, 1),
        localStart = start, localEnd = end, minuteEpochUtc = false, rows = rows.toList(),
        maxAirmass = "2", filters = "", sourceStartMs = null, sourceEndMs = null,
    )

    /**
     * The existing rig-1 booking runs from 1772420400 to 1772424000, which is 04:00 to 05:00 local
     * on 2 March, the last hour of the night.
     */
    private fun check(reservation: VisitReservation) = ExposurePlanner.validateReservation(
        reservation, night, zone, setOf("rig-1"), setOf("C/2025 A1"),
        listOf(PrinterReservation("rig-1", 1772420400L, 1772424000L)), availableFilterIds = setOf("L", "R"),
    )

    private val good = ExposureRow("L", "120", "20", "100", "50", "5", "1x1")

    @Test
    fun `a visit outside the night is rejected, one inside it accepted`() {
        val outside = check(visit("2026-03-01 18:00", "2026-03-01 20:00", good))
        assertEquals("outside-night", assertIs<VisitCheckResult.RejectedVisit>(outside).error.code)
        // This visit is inside the night and clear of the booking, so it is accepted; 21:00 local
        // is 20:00 UTC, or 1772395200.
        val inside = check(visit("2026-03-01 21:00", "2026-03-01 23:00", good))
        assertEquals(1772395200L..1772402400L, assertIs<VisitCheckResult.AcceptedVisit>(inside).interval)
        // 03:30 to 04:30 local is inside the night but runs 30 minutes into the 04:00 booking.
        val overlapping = check(visit("2026-03-02 03:30", "2026-03-02 04:30", good))
        assertEquals("overlap", assertIs<VisitCheckResult.RejectedVisit>(overlapping).error.code)
    }

    @Test
    fun `exposure-row errors name their row`() {
        // Only the second row is bad, so the message must carry row number 2, because rows are
        // counted from 1.
        val result = check(visit("2026-03-01 21:00", "2026-03-01 23:00", good, good.copy(exposure = "0")))
        val error = assertIs<VisitCheckResult.RejectedVisit>(result).error
        assertEquals("bad-exposure", error.code)
        assertEquals(ExposureErrorText.bad_exposure(2), error.message)
    }

    @Test
    fun `a saved visit reads back in site time, seconds and milliseconds agreeing`() {
        val saved = ReservationConfig(
            kind = "visit", name = "C/2025 A1", printerId = "rig-1", start = "2026-03-01T20:00:00Z",
            end = "2026-03-01T22:00:00Z", exposures = listOf(VisitExposureConfig("L", 120, 20, 100, 50, "1x1", 5)),
        )
        // The lambda maps epoch milliseconds to a UTC date; 20:00Z and 22:00Z must come back as
        // 21:00 and 23:00 Berlin time.
        val back = ExposurePlanner.fromReservation(saved, zone) { LocalDate.ofInstant(java.time.Instant.ofEpochMilli(it), ZoneOffset.UTC) }!!
        assertEquals("2026-03-01 21:00" to "2026-03-01 23:00", back.localStart to back.localEnd)
        assertEquals(back.localStart to back.localEnd, ExposurePlanner.formatRange(1772395200L..1772402400L, zone))
        // The saved exposure lists the binning before the value 5, while the row lists 5 before
        // the binning, so the read must put each field in its own place.
        assertEquals(listOf(good), back.rows)
    }

    @Test
    fun `a merge keeps a field changed on disk and one changed here`() {
        // committed is the common base: mine changes only horizon and the disk copy changes only
        // limitingMagnitude (21.0 to 21.5), so both changes must survive.
        val committed = SiteChange("Ridge", 47.0, 8.0, 500.0, "Europe/Zurich", null, "flat", 21.0, null, emptyList(), emptyMap())
        val mine = committed.copy(horizon = "trees east")
        val disk = SiteEntryConfig(LocationConfig("Ridge", 47.0, 8.0, 500.0, "Europe/Zurich"), "Ridge", "flat", limitingMagnitude = 21.5)
        val merged = SiteConfigMerger.mergeChanges(disk, committed, mine, disk.location!!, extrasTaken = false)
        assertEquals("trees east", merged.horizon)
        assertEquals(21.5, merged.limitingMagnitude)
    }

    @Test
    fun `a copied plan is named Copy of X (2) when Copy of X is taken`() {
        // The second plan's name differs from "Copy of Ha" only in case, so the taken-name check
        // must ignore case and give the copy the suffix (2).
        val plans = mutableListOf(
            FilterPlan2("Ha", 30.0, 7.0, 0.0, 0.0, 90.0, listOf("Ha")),
            FilterPlan2("copy of ha", 30.0, 7.0, 0.0, 0.0, 90.0, emptyList()),
        )
        // The copy goes in right after index 0 and its index is returned; it must not take the
        // source's profile filters.
        assertEquals(1, copyPlanAfter(plans, 0))
        assertEquals("Copy of Ha (2)", plans[1].name)
        assertEquals(emptyList(), plans[1].profileFilters)
    }
}
