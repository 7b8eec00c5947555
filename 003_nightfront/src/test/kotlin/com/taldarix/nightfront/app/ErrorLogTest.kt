/*
 * Checks the error log and its neighbours: an entry is written, a file over the size limit is
 * rotated, a spent write budget adds one closing note and then stops, a held lock file refuses a
 * second lock, and a Log4j2 warning routed by CrashLogger appears once with its extra lines
 * indented.
 */
package com.taldarix.nightfront.app

import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ErrorLogTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `entries are written and a file past 4 MB is rotated`() {
        val log = dir.resolve("err.log")
        ErrorLog.writeEntry(log, "Test", "first entry", "detail line", budget = ErrorLog.WriteBudget())
        assertTrue(Files.readString(log).contains("Test: first entry"))
        // 4,200,000 bytes is over 4 MB (4,194,304), so the next write has to rotate the file.
        Files.write(log, ByteArray(4_200_000))
        ErrorLog.writeEntry(log, "Test", "after rotation", budget = ErrorLog.WriteBudget())
        // The rotated file keeps the oversized content, and the live file holds only the new
        // entry.
        assertTrue(Files.size(ErrorLog.rotatedPath(log)) > 4_194_304L)
        assertFalse(Files.readString(log).contains("first entry"))
        assertTrue(Files.readString(log).contains("after rotation"))
    }

    @Test
    fun `a spent budget writes one closing note, then nothing`() {
        val log = dir.resolve("err.log")
        // Five entries against a limit of 200 spend the budget, so later writes are dropped after
        // a single closing note.
        val budget = ErrorLog.WriteBudget(limit = 200)
        repeat(5) { ErrorLog.writeEntry(log, "Test", "entry $it", budget = budget) }
        val text = Files.readString(log)
        assertEquals(1, Regex("budget for entries").findAll(text).count())
        assertFalse(text.contains("entry 4"))
    }

    @Test
    fun `a second lock is refused while the first is held`() {
        val path = dir.resolve("gui.lock")
        val first = LockFile(path).tryLock()
        // The assertIs smart-cast is what lets first.release() be called below.
        assertIs<LockFile.LockState.Held>(first)
        assertEquals(LockFile.LockState.HeldElsewhere, LockFile(path).tryLock())
        first.release()
        assertIs<LockFile.LockState.Held>(LockFile(path).tryLock())
    }

    @Test
    fun `a Log4j2 warning after install lands in the error log, repeats once`() {
        // Points user.home at the temp directory before the log is started.
        System.setProperty("user.home", dir.toString())
        ErrorLog.start("test")
        CrashLogger.install()
        val logger = LogManager.getLogger("CrashLoggerTest")
        // Two identical warnings are logged, but only one entry with that heading is expected, and
        // its second line is expected indented by two spaces.
        repeat(2) { logger.warn("disk nearly full\nsecond line") }
        val text = Files.readString(ErrorLog.logFile)
        assertEquals(1, Regex("Warning CrashLoggerTest: disk nearly full").findAll(text).count())
        assertTrue(text.contains("  second line"))
    }
}
