/*
 * Drives the PixInsight solver through a test factory that fixes the install path, the run lock,
 * its holder's label and the clock. It checks a solve under the lock, a refusal while the lock is
 * held and a cancelled run. It also checks how long a not-run answer about an install is reused.
 * The images are drawn star fields written into the temporary folder.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.processing.NoStackRunner
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class PixInsightSolverTest {
    @TempDir
    lateinit var dir: Path

    private val standIn = Path.of("../stubs/pixinsight").toAbsolutePath().normalize()
    private val engines = NoStackRunner
    private val field = StarField(ra = 120.0, dec = -20.0, scale = 15.0, width = 480, height = 360)

    /**
     * runGate plays the shared run lock: when locked it returns null without calling body, and the
     * solver must then report NotRun with lockHolder's label; clock defaults to nanoseconds so the
     * cache test can move time by hand.
     */
    private fun solver(install: Path, locked: Boolean = false, clock: () -> Long = System::nanoTime) = PixInsightSolver(
        pathProvider = { install },
        runGate = { _, body -> if (locked) null else body() },
        lockHolder = { "Stacking M31" },
        runContext = engines,
        runLabel = "test",
        workRoot = dir.resolve("gallery"),
        clock = clock,
    )

    /**
     * Each call redraws field.png; the arguments after the scale are null, so the solve is
     * expected to be blind, as asserted below.
     */
    private fun job() = PixInsightJob("field-1", field.write(dir.resolve("field.png")), 480, 360, 15.0, null, null)

    @Test
    fun `solves an image in the install under the run lock`() {
        val result = solver(standIn).solve(job(), SolveContext())
        val solved = assertIs<SolveOutcome.Solved>(result, result.toString())
        field.assertSolvedBy(solved.solution)
        assertEquals("6.3", solved.solverName)
        assertTrue(solved.blind)
        val held = solver(standIn, locked = true).solve(job(), SolveContext())
        assertEquals(Messages.runLockHeld("Stacking M31"), assertIs<SolveOutcome.NotRun>(held).line)
    }

    @Test
    fun `a cancelled run is stopped and ends as cancelled`() {
        val context = SolveContext()
        var outcome: SolveOutcome? = null
        val solving = thread { outcome = solver(standIn).solve(job(), context) }
        Thread.sleep(300)
        context.cancel()
        solving.join(10_000)
        // The cancelled outcome is compared as a whole Failed value, so its exact message text is
        // part of what is checked.
        assertEquals(SolveOutcome.Failed("PixInsight was cancelled."), outcome)
    }

    @Test
    fun `a not-run answer is remembered for its install for 15 minutes`() {
        // An install whose program runs but which has no star database.
        val install = Files.createDirectories(dir.resolve("install"))
        Files.createDirectories(install.resolve("bin"))
        // The link reuses the full install's program while no gaia folder exists, so the first
        // answer names the missing star database.
        Files.createSymbolicLink(install.resolve("bin/PixInsight"), standIn.resolve("bin/PixInsight"))
        Files.createDirectories(install.resolve("src/scripts/AdP"))
        Files.copy(standIn.resolve("src/scripts/AdP/ImageSolver.js"), install.resolve("src/scripts/AdP/ImageSolver.js"))
        var now = 0L
        val solver = solver(install, clock = { now })
        val first = assertIs<SolveOutcome.NotRun>(solver.solve(job(), SolveContext()))
        assertTrue("star database" in first.line, first.line)
        // 14 minutes in nanoseconds (14 × 60 × 10⁹), still inside the 15-minute window, so adding
        // the database does not change the answer yet.
        now += 14 * 60_000_000_000L
        Files.createDirectories(install.resolve("gaia"))
        val context = SolveContext()
        assertEquals(first, solver.solve(job(), context))
        assertTrue("remembered" in context.trace.getTrace())
        // Now 16 minutes have passed since the first answer, past the window, so the install is
        // checked again and, with gaia present, the solve goes through.
        now += 2 * 60_000_000_000L
        assertIs<SolveOutcome.Solved>(solver.solve(job(), SolveContext()))
    }
}
