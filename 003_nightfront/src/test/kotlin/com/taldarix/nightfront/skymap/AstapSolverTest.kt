/*
 * Runs the astap_cli program, found relative to the working directory, on a drawn star field. It
 * checks that the solver turns the program's answer into a solution, and that a run cut short ends
 * as a timed-out or cancelled failure.
 */
package com.taldarix.nightfront.skymap

import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class AstapSolverTest {
    @TempDir
    lateinit var dir: Path

    private val astap = Path.of("../stubs/astap/astap_cli").toAbsolutePath().normalize()
    private val field = StarField(ra = 200.0, dec = 45.0, scale = 15.0, width = 480, height = 360)

    @Test
    fun `solves an image with its hints and reads the solution in display rows`() {
        val image = field.write(dir.resolve("field.png"))
        // The hints sit 0.3° of RA and 0.2° of dec away from the drawn centre of 200°, 45°, so the
        // solve must cope with hints that are near but not exact.
        val result = AstapSolver(astap).solve(SolveJob("field", image, 15.0, 200.3, 44.8), SolveContext())
        field.assertSolvedBy(assertIs<SolveResult.Solved>(result, result.toString()).value)
    }

    @Test
    fun `a solve past its time or cancelled ends as such and stops the program`() {
        val image = field.write(dir.resolve("field.png"))
        val job = SolveJob("field", image, 15.0, 200.0, 45.0)
        // A 100 ms limit is expected to be too short for any solve, so the result must be
        // TIMED_OUT.
        val late = AstapSolver(astap, timeoutMs = 100).solve(job, SolveContext())
        assertEquals(AstapFailure.TIMED_OUT, assertIs<SolveResult.Failed>(late).code)

        val context = SolveContext()
        var cancelled: SolveResult? = null
        val started = System.nanoTime()
        val solving = thread { cancelled = AstapSolver(astap).solve(job, context) }
        Thread.sleep(100)
        context.cancel()
        solving.join(10_000)
        assertEquals(AstapFailure.CANCELLED, assertIs<SolveResult.Failed>(cancelled).code)
        // The one-second bound counts from before the thread started and includes the 100 ms
        // sleep, so the result must come back soon after cancel() is called.
        assertTrue(System.nanoTime() - started < 1_000_000_000L, "the program was not stopped at once")
    }
}
