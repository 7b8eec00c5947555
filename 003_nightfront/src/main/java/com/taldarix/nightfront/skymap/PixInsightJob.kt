package com.taldarix.nightfront.skymap

import java.nio.file.Path

/** A local solver of gallery images (PixInsight). */
interface Solver {
    fun solve(request: PixInsightJob, context: SolveContext): SolveOutcome

    /** Forgets remembered answers, so the next solve asks afresh. */
    fun clear()

    fun prepare() = clear()
}

/**
 * One PixInsight solve: the gallery image [id] (a folder name), its display copy [image] of
 * [width]×[height] pixels, its scale (″/px of that copy) and position hint (degrees).
 */
data class PixInsightJob(
    val id: String,
    val image: Path,
    val width: Int,
    val height: Int,
    val scale: Double?,
    val ra: Double?,
    val dec: Double?,
) {
    /** A position hint: the solve needs no blind-solve index. */
    val hinted: Boolean get() = ra != null && dec != null
}

/** The answer of a PixInsight solve. */
sealed class SolveOutcome {
    /** PixInsight was not tried; [line] says why. */
    data class NotRun(val line: String) : SolveOutcome() {
        val message: String get() = line
    }

    data class Failed(val message: String) : SolveOutcome()

    data class Solved(val solution: TanWcs, val blind: Boolean, val solverName: String?, val flagged: Boolean) :
        SolveOutcome() {
        val value: TanWcs get() = solution

        fun withTime(solvedAt: String) = Placement(solution, "pixinsight", solvedAt, placementFromHints = flagged.takeIf { it })
    }
}

/** The trace and the cancel switch of one local solve; [onCancel] runs once, on the first [cancel]. */
class SolveContext(private val onCancel: () -> Unit = {}) {
    val trace = StepTraceLog()

    @Volatile
    private var cancelled = false

    fun cancel() {
        val first = synchronized(this) { !cancelled.also { cancelled = true } }
        if (first) onCancel()
    }

    fun isCancelled(): Boolean = cancelled

    /** A checkpoint polled while a long run goes on; a failure here is ignored by the caller. */
    fun runGate() {
        if (Thread.currentThread().isInterrupted) cancel()
    }
}

/** The PixInsight solver's answer lines. */
object Messages {
    fun internalFailure(detail: String) = "PixInsight could not solve it: $detail"
    fun installRefused(reason: String) = "PixInsight was not tried: $reason"
    fun runLockHeld(holder: String?) =
        "PixInsight was not tried: ${holder ?: "a processing run"} is using it; try again when it ends."
    fun networkIndexTimeout(indexPath: String) =
        "PixInsight timed out reading its astrometric index on a network drive ($indexPath); copy it to a local disk."
    fun indexMissing(path: String?) =
        "PixInsight was not tried: its astrometric index file ${path?.let { "($it) " } ?: ""}is missing."
    fun unusableWcs(reason: String) = "PixInsight could not solve it: the solution is unusable ($reason)."
}
