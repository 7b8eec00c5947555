package com.taldarix.nightfront.skymap

import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Runs the gallery's work off the UI thread. */
interface Scheduler {
    /** Runs [body] with its own handle; throws RejectedExecutionException when closed. */
    fun submit(body: (Handle) -> Unit): Handle

    fun isOpen(): Boolean

    fun release(handle: Handle)

    interface Handle {
        /** Keeps a body that has not started from running. */
        fun cancel()
    }
}

/** A [Scheduler] on one daemon thread: solves run one at a time, in order. */
class ThreadScheduler(name: String = "sky-gallery") : Scheduler {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }

    private class TaskHandle : Scheduler.Handle {
        @Volatile var cancelled = false
        @Volatile var future: Future<*>? = null

        override fun cancel() {
            cancelled = true
            future?.cancel(false)
        }
    }

    override fun submit(body: (Scheduler.Handle) -> Unit): Scheduler.Handle {
        val handle = TaskHandle()
        handle.future = executor.submit { if (!handle.cancelled) body(handle) }
        return handle
    }

    override fun isOpen(): Boolean = !executor.isShutdown

    // A handle holds nothing once its body ended.
    override fun release(handle: Scheduler.Handle) = Unit

    fun close() {
        executor.shutdownNow()
    }
}

/** The stage of a queued solve. */
enum class SolveStage { POST, ASTAP, PIXINSIGHT, ONLINE }

/** A queued or running solve of an entry. */
data class PendingSummary(val stage: SolveStage, val running: Boolean)

/** A placement found by a solver, waiting for the user. */
sealed class SolveOffer {
    abstract val path: String

    data class Suggested(override val path: String, val placement: Placement, val source: String) : SolveOffer()

    /** The linked master solved at another size than the original: only its scale and rotation help. */
    data class ProjectMaster(override val path: String, val value: TanWcs, val masterPath: Path) : SolveOffer()
}

/** A post in progress: [future] completes with its outcome; [cancel] stops it. */
class OnlineRequest(private val onCancel: (OnlineRequest) -> Unit) {
    val future = CompletableFuture<Outcome>()

    fun cancel() = onCancel(this)
}

/** An online plate solver: [submit] is the local half, [OnlineJob.send] the network half. */
interface OnlineSolver {
    fun submit(request: OnlineSolveRequest): OnlineJob
}

class OnlineJob(private val client: AstrometryClient, private val attempt: AstrometryClient.SolveAttempt) {
    fun send(context: SolveControl): OnlineResult = client.execute(attempt, context)
}

/** The ASTAP notes of the gallery. */
object AstapMessages {
    private const val NO_SOLUTION = "ASTAP found no solution."

    /** True while no failure, or only the generic one, is kept: the first meaningful one stays. */
    fun isReplaceable(current: String?): Boolean = current == null || current == NO_SOLUTION

    fun failureNote(result: SolveResult.Failed): String = when (result.code) {
        AstapFailure.NO_SOLUTION -> NO_SOLUTION
        AstapFailure.CANCELLED -> "ASTAP was cancelled."
        else -> "ASTAP could not solve it: ${result.message}"
    }

    fun unavailableNote(result: SolveResult.Unavailable): String = "ASTAP was not tried: ${result.message}"
}

object PixInsightFailure {
    fun of(text: String): String = Messages.internalFailure(text)
}

/** What the capture form allows: the file's own WCS, an ASTAP solve, or which hint is missing. */
enum class SolveMode { OWN_WCS, ASTAP, NEEDS_SCALE, NEEDS_POSITION, NEEDS_BOTH }

/** The hints of a gallery solve: position in degrees, scale in ″/px of the original. */
data class SolveHints(val ra: Double? = null, val dec: Double? = null, val scale: Double? = null, val note: String? = null) {
    fun copyWithoutNote(): SolveHints = copy(note = null)

    companion object {
        fun from(entry: GalleryEntry) = SolveHints(entry.hintRa, entry.hintDec, entry.hintScale)
    }
}

/** The linked master: a full-size image of the same field, with its own scale (″/px of the original). */
data class SolveOptions(val path: Path, val scale: Double?)

/** Where a solve's position and scale come from: stated hints, the current placement, or a named object. */
object HintResolver {
    fun resolve(entry: GalleryEntry): PositionHint = from(entry, SolveHints.from(entry))

    fun from(entry: GalleryEntry, hints: SolveHints): PositionHint {
        val placed = entry.placement?.center
        val (center, centerSource, objectName) = when {
            hints.ra != null && hints.dec != null -> Triple(hints.ra to hints.dec, HintKind.STATED, null)
            placed != null -> placed.pixelToSky((entry.width + 1) / 2.0, (entry.height + 1) / 2.0)
                ?.let { Triple(it.ra to it.dec, HintKind.PLACEMENT, null) } ?: Triple(null, null, null)
            entry.objects.isNotEmpty() -> entry.objects.first().let { Triple(it.ra to it.dec, HintKind.OBJECT, it.name) }
            else -> Triple(null, null, null)
        }
        val (scale, scaleSource) = when {
            hints.scale != null -> hints.scale to HintKind.STATED
            // The placement's scale is of the display copy; hints are of the original.
            placed != null -> placed.arcsecPerPixel * entry.height / (entry.original?.height ?: entry.height) to HintKind.PLACEMENT
            else -> null to null
        }
        return PositionHint(center, centerSource, objectName, scale, scaleSource)
    }
}
