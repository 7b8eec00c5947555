package com.taldarix.nightfront.skymap

import java.nio.file.Path

/**
 * One online solve: the image at [path], its scale hint in ″/px of that image, an optional position
 * (degrees) searched within [radiusDeg], and the relative scale tolerance.
 */
data class OnlineSolveRequest(
    val path: Path,
    val scaleHint: Double?,
    val ra: Double?,
    val dec: Double?,
    val radiusDeg: Double = 10.0,
    val scaleTolerance: Double = 0.1,
)

/** The trace and the cancel switch of one online solve. */
class SolveControl {
    val trace = StepTraceLog()

    @Volatile
    var isCancelled: Boolean = false
        private set

    fun cancel() {
        isCancelled = true
    }
}

/** Why an online solve failed. */
enum class SolveError {
    BAD_HINTS, NETWORK, BAD_INPUT, ENCODING_FAILED, LOGIN_FAILED, UPLOAD_FAILED,
    SUBMISSION_FAILED, SOLVE_FAILED, NO_WCS, TIMED_OUT, CANCELLED,
}

/** The answer of an online solve. */
sealed class OnlineResult {
    /** The WCS of the source image (scaled back from the upload). */
    data class Solved(val value: TanWcs, val flipped: Boolean, val submissionId: Long? = null, val jobId: Long? = null) :
        OnlineResult() {
        fun withTime(solvedAt: String) = Placement(value, "astrometry-net", solvedAt, placementFromHints = flipped.takeIf { it })
    }

    /** No API key is set; nothing was sent. */
    data class NoKey(val message: String) : OnlineResult()

    data class Failed(val code: SolveError, val message: String) : OnlineResult()
}
