/*
 * Checks log analysis. LogAnalyzer turns pipe-separated log lines into per-night overhead totals
 * and counts. ProcessRunner records nights from a log folder. After ExportWriter.write is given an
 * instant computed for a night, the next run records nothing for that night.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.stacking.AnalysisSettings
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.test.assertEquals

class LogAnalyzerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Builds one log line on a fixed day in the pipe-separated layout; only the time and the
     * message vary.
     */
    private fun line(time: String, message: String) = "2024-01-05T$time.0000|INFO|Guider.cs|Run|7|$message"

    @Test
    fun `an overhead counts only from its start to its end`() {
        val log = Files.write(dir.resolve("20240105-210000-3.1.log"), listOf(
            line("21:00:00", "Dither settled"),
            line("21:00:10", "Dither"),
            line("21:00:20", "Dither"),
            line("21:00:40", "Settling done"),
            "not a NINA line",
            line("21:01:00", "Starting AutoFocus"),
        ))
        // The first dither starts at 21:00:10, and the repeat at 21:00:20 does not start a second
        // one. 'Settling done' at 21:00:40 ends it, giving 30 s and a count of 1. The earlier
        // settled line, the malformed line and the AutoFocus start with no end add nothing.
        val night = LogAnalyzer.analyze(AnalysisSettings(listOf(log)), ProgressReporter(0)).nights.single()
        assertEquals(mapOf(Overhead.DITHER to 30.0), night.overheadSeconds)
        assertEquals(mapOf(Overhead.DITHER to 1), night.overheadCounts)
    }

    @Test
    fun `a discarded night is not recorded again by the next reload`() {
        val logs = Files.createDirectories(dir.resolve("nina-logs"))
        Files.write(logs.resolve("20240105-210000-3.1.log"), listOf(line("21:00:00", "Starting Exposure - Exposure Time: 60s")))
        // Only the log folder is given. The other paths and options are null, and the zone is UTC.
        val settings = ReportSettings(dir, null, logs, null, null, null, ZoneOffset.UTC, null, null, null, null, null)
        // The single exposure line is enough for one night to be recorded.
        assertEquals(1, ProcessRunner.run(settings).recorded)
        val night = LocalDate.of(2024, 1, 5)
        // A separate run supplies the summary from which the night is turned into an instant in
        // the Zurich zone.
        ExportWriter.write(dir, at = OverheadStatsBuilder.instantFor(night, ProcessRunner.run(settings).summary!!, ZoneId.of("Europe/Zurich")))
        val again = ProcessRunner.run(settings)
        assertEquals(0, again.recorded)
        // After the export, the reload holds no stored nights at all.
        assertEquals(emptyMap(), again.summary!!.storedNights)
    }
}
