/*
 * Tests TargetsFile on real JSON files in a temporary folder. A status switch must survive a save
 * and reopen, and a saved visit that starts after midnight must reopen under the site's night of
 * the evening before.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.resolveSite
import com.taldarix.nightfront.model.PanelStatus
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.assertEquals

class TargetsFileTest {
    @Test
    fun `a target switched to Active and saved reads back Active`(@TempDir dir: File) {
        val file = File(dir, "session.json")
        file.writeText(
            """{"site": {"name": "Home", "latitude": 48.1, "longitude": 11.6},
               "targets": [{"name": "M 31", "status": "PLANNED", "ra": 10.68, "dec": 41.27}]}""",
        )
        val doc = TargetsFile(file)
        assertEquals(PanelStatus.PLANNED, doc.shownTargets()[0].status)
        doc.switchStatus(0)
        // The switch sets saveState to Yes before save is called; a fresh TargetsFile on the same
        // file then proves the change reached disk.
        assertEquals(FileSaveState.Yes, doc.saveState)
        doc.save()
        assertEquals(PanelStatus.ACTIVE, TargetsFile(file).shownTargets()[0].status)
    }

    @Test
    fun `a saved visit after midnight reopens on the site's night of its start`(@TempDir dir: File) {
        val file = File(dir, "session.json")
        file.writeText("""{"site": {"name": "Munich", "latitude": 48.14, "longitude": 11.58, "timezone": "Europe/Berlin"}, "targets": []}""")
        val site = resolveSite(TargetsFile(file).config, null, null)
        // 03:40 CET on 2026-12-17 belongs to the night of 2026-12-16.
        val saved = ReservationConfig(kind = "visit", name = "C/2026 X1", start = "2026-12-17T02:40:00Z", end = "2026-12-17T04:00:00Z", printerId = "rig")
        val visit = savedVisit(saved, site, ZoneId.of("Europe/Berlin"))!!
        // hostDate is the night of 16 December, while localStart keeps the calendar date of the
        // start, 17 December.
        assertEquals(LocalDate.of(2026, 12, 16), visit.hostDate)
        assertEquals("2026-12-17 03:40", visit.localStart)
    }
}
