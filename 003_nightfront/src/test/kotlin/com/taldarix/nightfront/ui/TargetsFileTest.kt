package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.PanelStatus
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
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
        assertEquals(FileSaveState.Yes, doc.saveState)
        doc.save()
        assertEquals(PanelStatus.ACTIVE, TargetsFile(file).shownTargets()[0].status)
    }
}
