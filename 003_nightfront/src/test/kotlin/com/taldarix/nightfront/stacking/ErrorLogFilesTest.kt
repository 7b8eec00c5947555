/*
 * Checks that the error-log report removes coordinates, site names and the stored API key from
 * both the current and the rotated log. user.home points at the temp dir for the length of the
 * test and is restored in finally, so the settings and log files written here stay out of the real
 * home folder.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.app.ErrorLog
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ErrorLogFilesTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the scrubbed log and its report hold no coordinate, name or key of the settings`() {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", dir.toString())
        try {
            AppMessages.putSetting(AppMessages.ASTROMETRY_API_KEY, "abcdKEY123")
            Files.createDirectories(ErrorLog.logFile.parent)
            Files.writeString(ErrorLog.rotatedPath(ErrorLog.logFile), "old: site Hilltop Farm at 47.1234\n")
            Files.writeString(ErrorLog.logFile, "solve failed for key abcdKEY123 near lat 47.12, lon -8.5678 (frame 12.5)\n")
            val key = AppMessages.preferences().astrometryNet()?.apiKey()
            // The plan is built from the coordinate pair, the site name and the stored key, and
            // the report must also drop the shortened coordinate 47.12, not only the exact value.
            val text = ErrorLogFiles.readLogText(ErrorLogFiles.buildPlan(listOf(47.1234 to -8.5678), listOf("Hilltop Farm"), key))!!
            val report = Files.readString(ErrorLogFiles.writeErrorLog(text))
            for (secret in listOf("47.12", "8.5678", "abcdKEY123", "Hilltop")) assertFalse(report.contains(secret), secret)
            // Text that is not sensitive, such as the frame value 12.5, survives, and the rotated
            // file appears under its own section header.
            assertTrue(report.contains("solve failed") && report.contains("12.5") && report.contains("==== nightfront-err.log.1 ===="))
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
