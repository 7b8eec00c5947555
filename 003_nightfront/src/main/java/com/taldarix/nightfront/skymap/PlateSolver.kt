package com.taldarix.nightfront.skymap

import java.nio.file.Path

/** A plate solver run on this computer (ASTAP). */
interface PlateSolver {
    fun solve(job: SolveJob, context: SolveContext): SolveResult
}

/** One ASTAP solve: [image] with its scale in ″/px of that image and the position hint in degrees. */
data class SolveJob(val id: String, val image: Path, val scale: Double, val ra: Double, val dec: Double)

/** One run of the solver: field height in degrees, downsample (null = auto), exit code (null = none). */
data class AstapAttempt(val fov: Double, val z: Int?, val exit: Int?)

/** Why ASTAP did not place an image. */
enum class AstapFailure { NO_EXECUTABLE, NO_STAR_DATABASE, BAD_IMAGE, NO_SOLUTION, UNUSABLE_WCS, TIMED_OUT, CANCELLED }

/** The answer of an ASTAP solve. */
sealed class SolveResult {
    /** The WCS in the image's own size and display rows. */
    data class Solved(val value: TanWcs, val attempts: List<AstapAttempt> = emptyList()) : SolveResult() {
        fun withTime(solvedAt: String) = Placement(value, "astap", solvedAt)
    }

    data class Failed(val code: AstapFailure, val message: String, val attempts: List<AstapAttempt> = emptyList()) :
        SolveResult()

    /** ASTAP cannot run here (no program, no star database). */
    data class Unavailable(val code: AstapFailure, val message: String) : SolveResult()
}
