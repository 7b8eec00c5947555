/*
 * Coordinates plate solving for gallery images. post resolves object names on a single daemon
 * thread, then schedules a commit that stores the entry; if the stored entry comes back unplaced,
 * a chain of solve stages starts. Stages run through enqueue on the Scheduler in a fixed fallback
 * order: runAstap on the display copy and any linked master, then runPixInsight, then an online
 * solve when the entry's placementFlag is set. Each stage ends either in a SolveOffer the user may
 * accept or dismiss, or in notes and a report sent to onNote. Per-path state lives in concurrent
 * maps and in pendingTasks/attemptCounts guarded by lock; cancelPending raises the attempt count
 * so results from older tasks are dropped by isCurrent.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.util.describeError
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The callbacks default to no-ops, and clock supplies every solvedAt timestamp. displayLoader
 * builds the display image handed to gallery.commit. solver, pixInsight and the online provider
 * may each be absent; a missing one ends its stage early with a note or a failure reason.
 */
class SkyResolver(
    private val gallery: Gallery,
    private val scheduler: Scheduler,
    private val solver: PlateSolver?,
    private val onlineSolverProvider: () -> OnlineSolver?,
    private val resolver: ObjectResolver,
    private val onRemoved: (String) -> Unit = {},
    private val clock: () -> Instant = { Instant.now() },
    private val onChanged: (String) -> Unit = {},
    private val displayLoader: (Path) -> DisplayImage = ::DisplayImage,
    private val onEntryRemoved: (String) -> Unit = {},
    private val onEntryPosted: (GalleryEntry) -> Unit = {},
    private val pixInsight: Solver? = null,
    private val onNote: (String, String) -> Unit = { _, _ -> },
) {
    // Guards pendingTasks and attemptCounts. putOffer and failSolve also hold it across their
    // isCurrent check and map write, so a task that cancelPending has superseded cannot store a
    // result once cancelPending has returned.
    private val lock = Any()
    // Holds the tasks queued or running for each path, in enqueue order. A key is removed when its
    // list empties, so a present key means the path is busy.
    private val pendingTasks = HashMap<String, MutableList<SolveTask>>()
    // Per-path generation counter. Each SolveTask records the value at enqueue time, and
    // cancelPending increments it, so every older task fails isCurrent. A missing key counts as 0.
    private val attemptCounts = HashMap<String, Int>()
    // Holds at most one offer per path; a newer current task overwrites the previous offer.
    private val offers = ConcurrentHashMap<String, SolveOffer>()
    // Holds hints given in this session through resolveAgain or requestOnlineSolve. They take
    // precedence over the hints stored on the entry (see hintFor), and refreshEntry writes them
    // back to the entry.
    private val hints = ConcurrentHashMap<String, SolveHints>()
    // Master-image options per path. runAstap uses them for a second solve attempt on the master
    // file instead of the display copy.
    private val linkedMasters = ConcurrentHashMap<String, SolveOptions>()
    // Online-solve failure reasons per path, readable through getFailure; only failSolve writes
    // them.
    private val failures = ConcurrentHashMap<String, String>()
    // Latest status note per path from the runAstap stage; getNotes joins it with the pixInsight
    // stage's note.
    private val astapNotes = ConcurrentHashMap<String, String>()
    private val pixInsightNotes = ConcurrentHashMap<String, String>()
    // Holds the log text from the runAstap stage, handed over to runPixInsight so its final report
    // can include both stages; the entry is removed when read.
    private val pixInsightAccounts = ConcurrentHashMap<String, String>()
    private val inFlight = AtomicInteger()
    // Created on the first post. It is a single daemon thread, so object resolution for successive
    // posts runs one at a time in submission order and does not keep the JVM alive.
    private val postExecutor = lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "sky-resolve").apply { isDaemon = true }
        }
    }
    // Single daemon thread that waits on submitted online jobs, so the Scheduler task that
    // submitted a job can return as soon as it has handed the job over.
    private val onlineExecutor = lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "sky-online").apply { isDaemon = true }
        }
    }

    // Returns at once with a request whose future later completes with an Outcome. Resolving names
    // happens on postExecutor and committing happens as a Scheduler task. cancelled, published and
    // handle are shared between postTask, postCommit and onPostCancelled to decide which of them
    // completes the future.
    fun post(request: SolveRequest): OnlineRequest {
        val cancelled = AtomicBoolean(false)
        val published = AtomicBoolean(false)
        val handle = AtomicReference<Scheduler.Handle?>(null)
        // Cancelling the returned request runs onPostCancelled with these same three shared
        // values.
        val launched = OnlineRequest { onPostCancelled(cancelled, handle, published, it) }
        inFlight.incrementAndGet()
        launched.future.whenComplete { _, _ -> inFlight.decrementAndGet() }
        try {
            postExecutor.value.execute { postTask(cancelled, request, handle, published, launched) }
        } catch (ignored: RejectedExecutionException) {
            // A shut-down executor rejects the task, so the request is completed with a failure
            // instead of being left open.
            failPost(launched, "Posting stopped: the gallery is closing.")
        }
        return launched
    }

    // Resolves the names in request.objectNames to coordinates, skipping blanks, case-insensitive
    // duplicates and names already on the target. For example, [" M31", "m31", "", "NGC 7000"] on
    // a target that already holds M31 leaves only NGC 7000 to resolve.
    private fun resolveObjects(request: SolveRequest): ResolvedObjects {
        val taken = request.target.objects.map { it.name.trim().lowercase() }.toSet()
        val objects = mutableListOf<GalleryObject>()
        val unresolved = mutableListOf<String>()
        for (name in request.objectNames
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }
        ) {
            if (name.lowercase() in taken) continue
            // A resolver exception, a null result and a non-finite RA or Dec all count as
            // unresolved rather than aborting the post.
            val hit = runCatching { resolver.resolve(name) }.getOrNull()
                ?.takeIf { it.ra.isFinite() && it.dec.isFinite() }
            if (hit != null) objects += hit else unresolved += name
        }
        return ResolvedObjects(objects, unresolved)
    }

    // Stores the target in the gallery together with its resolved objects and with a placement
    // read from header files when one exists. It runs inside the Scheduler task that postCommit
    // owns, and onDone releases that handle. A Failure.Fallback result is what the code treats as
    // a stored entry here.
    private fun commit(
        request: SolveRequest,
        objects: ResolvedObjects,
        onDone: () -> Unit,
    ): Outcome {
        val target = request.target
        val resolved = objects.resolved
        val unresolved = objects.unresolved
        // An explicit placement wins. Otherwise the image's pixel size, if ImageProbe can read it,
        // is used to look for a header WCS of matching size.
        val placement = target.placement ?: ImageProbe(target.image).size()
            ?.let { (width, height) -> findHeaderPlacement(target.image, width, height, request.displayPaths) }
        // When a placement is found the hints are dropped. Without one, the request's hints are
        // kept, minus their note, for the later solve stages.
        val hints = if (placement == null) request.hints.copyWithoutNote()
        else SolveHints()
        val committed = gallery.commit(
            target.copy(
                objects = target.objects + resolved,
                placement = placement,
                hintScale = hints.scale,
                hintRa = hints.ra,
                hintDec = hints.dec,
                placementFromHints = if (placement == null && request.fromHints) true else null,
            ),
            displayLoader(target.image),
            onDone,
        )
        // A stored entry that is still unplaced starts the solve chain right away. Any master
        // options are recorded first so that runAstap sees them.
        if (committed is Failure.Fallback && committed.value.unplaced) {
            val id = committed.value.id
            request.options?.let { linkedMasters[id] = it }
            solveWithAstap(id)
        }
        // The posted callback runs for every stored entry, placed or not. Its exceptions are
        // swallowed so they cannot change the Outcome.
        if (committed is Failure.Fallback) {
            runCatching { onEntryPosted(committed.value) }
        }
        return Outcome(committed, unresolved)
    }

    // Looks for a WCS in FITS, XISF or .wcs files next to the image, or in displayPaths when
    // given. It returns the first one whose grid matches the display size. Files are tried in the
    // order given; siblingFiles sorts FITS first, then XISF, then .wcs.
    fun findHeaderPlacement(
        image: Path,
        displayWidth: Int,
        displayHeight: Int,
        displayPaths: List<Path>?,
    ): Placement? {
        for (path in displayPaths ?: siblingFiles(image)) {
            if (!Files.isRegularFile(path)) continue
            // FITS and XISF files are read with bottom-up row order. A .wcs file that yields null
            // is skipped, as is any other extension.
            val read = when (extensionOf(path)) {
                in fitsExtensions -> ImageHeaders.readFitsImage(
                    path, ImageRowOrder.BOTTOM_UP, displayWidth, displayHeight,
                )
                "xisf" -> ImageHeaders.readXisfImage(
                    path, ImageRowOrder.BOTTOM_UP, displayWidth, displayHeight,
                )
                "wcs" -> ImageHeaders.readWcsImage(path, displayWidth, displayHeight) ?: continue
                else -> continue
            }
            // A header for a different pixel size is ignored: for example, a 6000×4000 header does
            // not apply to a 1500×1000 display copy.
            if (read is ReadResult.Success
                && read.value.width == displayWidth
                && read.value.height == displayHeight
            ) return Placement(
                center = read.value,
                source = "header-wcs",
                solvedAt = clock().toString(),
                placementFromHints = if (read.flipped) true else null,
            )
        }
        return null
    }

    // Restarts the local solve chain for an existing entry. It can first replace the entry's
    // session hints and master options.
    fun resolveAgain(
        path: String,
        hints: SolveHints? = null,
        masterOptions: SolveOptions? = null,
    ) {
        hints?.let { this.hints[path] = it.copyWithoutNote() }
        masterOptions?.let { linkedMasters[path] = it }
        pixInsight?.prepare()
        // Clearing a stored online failure notifies listeners only when there was one to clear.
        if (failures.remove(path) != null) onChanged(path)
        solveWithAstap(path)
    }

    // Queues only the online stage, skipping the local stages, after clearing any earlier failure
    // reason for the path.
    fun requestOnlineSolve(path: String, hints: SolveHints? = null) {
        hints?.let { this.hints[path] = it.copyWithoutNote() }
        failures.remove(path)
        enqueue(path, SolveStage.ONLINE, ::solveOnlineTask)
    }

    // Only the session hint is removed; hints stored on the entry stay, and hintFor falls back to
    // them.
    fun clearHint(path: String) {
        hints.remove(path)
    }

    // Restarts the chain for every unplaced entry that has no queued or running task. An entry
    // with neither a hint scale nor a master scale only gets a note, and no stage is queued for
    // it.
    fun retryUnsolved() {
        for (entry in gallery.entries()) {
            if (!entry.unplaced) continue
            val busy = synchronized(lock) { pendingTasks[entry.id].orEmpty().isNotEmpty() }
            if (busy) continue
            if (hintFor(entry).scale == null && linkedMasters[entry.id]?.scale == null) {
                setAstapNote(
                    entry.id,
                    "ASTAP was not tried: no image scale. Give the scale in \u2033/px," +
                        " or pick an imaging system.",
                )
            } else solveWithAstap(entry.id)
        }
    }

    // Joins the two stage notes with a space, or returns null when neither is set.
    fun getNotes(path: String): String? {
        val parts = listOfNotNull(astapNotes[path], pixInsightNotes[path])
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    // Stores the note, or removes it when the message is null. It calls onChanged only when the
    // text actually changed, so repeating an identical note causes no refresh.
    private fun setAstapNote(path: String, message: String?) {
        val previous = if (message == null) astapNotes.remove(path) else astapNotes.put(path, message)
        if (previous != message) onChanged(path)
    }

    // Follows the same rule as setAstapNote, for the pixInsight stage's note.
    private fun setPixInsightNote(path: String, message: String?) {
        val previous = if (message == null) pixInsightNotes.remove(path) else pixInsightNotes.put(path, message)
        if (previous != message) onChanged(path)
    }

    private fun clearNotes(path: String) {
        setAstapNote(path, null)
        setPixInsightNote(path, null)
    }

    // First step of the solve chain. It clears the pixInsight note, then queues runAstap; without
    // a solver it records why and falls straight through to the pixInsight stage.
    private fun solveWithAstap(path: String) {
        setPixInsightNote(path, null)
        if (solver != null) {
            setAstapNote(path, null)
            enqueue(path, SolveStage.ASTAP, ::runAstap)
        } else {
            setAstapNote(
                path,
                "ASTAP was not tried: ASTAP is not set up (App settings \u203a Paths).",
            )
            solveWithPixInsight(path, "ASTAP: no ASTAP solver in this gallery.")
        }
    }

    // accounts carries the earlier stage's log. It is kept in pixInsightAccounts for
    // runPixInsight; when there is no pixInsight solver it is reported at once, after which the
    // online stage may run.
    private fun solveWithPixInsight(path: String, accounts: String) {
        if (pixInsight != null) {
            pixInsightAccounts[path] = accounts
            enqueue(path, SolveStage.PIXINSIGHT, ::runPixInsight)
        } else {
            reportOutcome(path, listOf(accounts))
            solveOnlineIfEnabled(path)
        }
    }

    // The online stage runs automatically only when the entry's placementFlag is true; a missing
    // entry counts as false.
    private fun solveOnlineIfEnabled(path: String) {
        val entry = gallery.get(path)
        if (entry?.placementFlag == true) {
            enqueue(path, SolveStage.ONLINE, ::solveOnlineTask)
        }
    }

    // Session hints replace the entry's stored hints as a whole, not field by field.
    private fun hintFor(entry: GalleryEntry): SolveHints {
        return hints[entry.id] ?: SolveHints.from(entry)
    }

    private fun positionHintFor(entry: GalleryEntry): PositionHint {
        return HintResolver.from(entry, hintFor(entry))
    }

    // Builds the log wording for where a position or scale hint came from. STATED tells session
    // hints apart from hints kept on the entry.
    private fun describeSource(
        entry: GalleryEntry,
        kind: HintKind?,
        detail: String?,
    ): String = when (kind) {
        null -> "none"
        HintKind.STATED ->
            if (hints[entry.id] != null) "this session's Re-solve or Edit details"
            else "kept on the entry"
        HintKind.PLACEMENT -> {
            val source = entry.placement?.source
            "the image's current placement${source?.let { " ($it)" }.orEmpty()}"
        }
        HintKind.OBJECT -> "object \"$detail\", resolved when posted"
    }

    // Writes session hints back into the entry before a stage reads it. The gallery is updated
    // only when the hints differ, so an unchanged hint causes no write.
    private fun refreshEntry(path: String) {
        val hint = hints[path] ?: return
        val entry = gallery.get(path) ?: return
        if (SolveHints.from(entry) != hint) gallery.update(path) { copyHint(hint, it) }
    }

    // Only scale, RA and Dec are written to the entry.
    private fun copyHint(hint: SolveHints, entry: GalleryEntry): GalleryEntry {
        return entry.copy(
            hintScale = hint.scale,
            hintRa = hint.ra,
            hintDec = hint.dec,
        )
    }

    // Runs the local solver stage. It first tries the display copy, using the hint center and the
    // scale converted to display pixels, then the linked master. The first solution of matching
    // size becomes an offer and ends the chain. Otherwise a note is set and the log passes on to
    // the pixInsight stage.
    private fun runAstap(task: SolveTask) {
        refreshEntry(task.path)
        val entry = gallery.get(task.path) ?: return
        val display = gallery.displayPath(task.path)
        // Without a readable display copy the chain stops here: a report is sent, but neither the
        // pixInsight nor the online stage is queued.
        if (display == null || !Files.isRegularFile(display)) {
            setAstapNote(task.path, "ASTAP was not tried: the gallery copy of this image is missing.")
            reportOutcome(
                task.path,
                listOf("ASTAP: not tried, the display copy is missing (" + (display?.toString() ?: "no path") + ")."),
            )
            return
        }
        val position = positionHintFor(entry)
        val center = position.center
        val displayScale = position.scale
        val attempts = mutableListOf<String>()
        val astap = solver
        if (astap == null) {
            setAstapNote(task.path, "ASTAP was not tried: ASTAP is not set up (App settings \u203a Paths).")
            solveWithPixInsight(task.path, "ASTAP: no ASTAP solver in this gallery.")
            return
        }
        var failure: String? = null
        // Keeps the first meaningful failure message.
        fun recordFailure(message: String) {
            if (AstapMessages.isReplaceable(failure)) failure = message
        }
        var tried = false
        // The display attempt needs both a center and a scale from the hints.
        if (center != null && displayScale != null) {
            tried = true
            setAstapNote(task.path, null)
            val displayGuess = astap.solve(
                SolveJob(task.path, display, scaleToDisplay(displayScale, entry), center.first, center.second),
                task.progress,
            )
            // Solving can take a long time. If the path was cancelled or re-queued meanwhile, the
            // result is discarded without notes or offers.
            if (!isCurrentAttempt(task)) return
            attempts += "display copy: " + describeSolveResult(displayGuess, entry.width, entry.height)
            // An unavailable solver skips the master attempt and goes straight to the pixInsight
            // stage with the log so far.
            if (displayGuess is SolveResult.Unavailable) {
                reportAstapUnavailable(task.path, displayGuess, formatAstapLog(attempts, task.progress.trace))
                return
            }
            // A solution counts only if its grid matches the entry's display size. A solved grid
            // of another size is recorded as a failure, and the master attempt still runs.
            if (displayGuess is SolveResult.Solved
                && displayGuess.value.width == entry.width
                && displayGuess.value.height == entry.height) {
                putOffer(
                    task,
                    SolveOffer.Suggested(
                        task.path,
                        displayGuess.withTime(clock().toString()),
                        "display-copy",
                    ),
                )
                return
            }
            if (displayGuess is SolveResult.Failed) recordFailure(AstapMessages.failureNote(displayGuess))
            if (displayGuess is SolveResult.Solved) recordFailure("ASTAP solved a different image size than this one.")
        }
        val master = linkedMasters[task.path]
        // The master's own scale is preferred; otherwise the hint scale is used, passed without
        // scaleToDisplay.
        val scale = master?.scale ?: displayScale
        if (master != null && center != null && scale != null) {
            tried = true
            setAstapNote(task.path, null)
            val masterResult = astap.solve(
                SolveJob(task.path, master.path, scale, center.first, center.second),
                task.progress,
            )
            if (!isCurrentAttempt(task)) return
            attempts += "linked master ${master.path}: " + describeSolveResult(
                masterResult,
                entry.original?.width ?: entry.width,
                entry.original?.height ?: entry.height,
            )
            if (masterResult is SolveResult.Unavailable) {
                reportAstapUnavailable(task.path, masterResult, formatAstapLog(attempts, task.progress.trace))
                return
            }
            // A master solution matching the original size is scaled to the display grid and
            // offered. One of another size is offered as a ProjectMaster carrying the raw result
            // and the master path. Either way the chain ends here.
            if (masterResult is SolveResult.Solved) {
                val width = entry.original?.width ?: entry.width
                val height = entry.original?.height ?: entry.height
                if (masterResult.value.width == width && masterResult.value.height == height) {
                    val placement = masterResult.withTime(clock().toString())
                    putOffer(
                        task,
                        SolveOffer.Suggested(
                            task.path,
                            placement.copy(center = placement.center.scaledTo(entry.width, entry.height)),
                            "linear-master",
                        ),
                    )
                } else {
                    putOffer(
                        task,
                        SolveOffer.ProjectMaster(task.path, masterResult.value, master.path),
                    )
                }
                return
            }
            if (masterResult is SolveResult.Failed) recordFailure(AstapMessages.failureNote(masterResult))
        }
        // Checked again because the display attempt can fail without returning early.
        if (!isCurrentAttempt(task)) return
        // Notes why nothing was tried; a missing scale is reported ahead of a missing position.
        if (!tried) {
            setAstapNote(
                task.path,
                if (scale == null) "ASTAP was not tried: no image scale. Give the scale in"
                    + " \u2033/px, or pick an imaging system."
                else "ASTAP was not tried: no position. Name an object in the image,"
                    + " or give RA/Dec.",
            )
            attempts += "not tried: " + if (scale == null) "no image scale" else "no position"
        } else {
            setAstapNote(task.path, failure ?: "ASTAP found no solution.")
        }
        // The pixInsight stage runs after every outcome of this stage that is not an offer,
        // carrying the accumulated log.
        solveWithPixInsight(task.path, formatAstapLog(attempts, task.progress.trace))
    }

    // Builds the log block for the local stage: a header, one indented line per attempt, then the
    // task's trace lines, each indented two spaces. An empty or blank trace adds nothing.
    private fun formatAstapLog(attempts: List<String>, trace: StepTraceLog): String {
        return buildString {
            appendLine("ASTAP:")
            attempts.forEach { appendLine("  $it") }
            trace.getTrace().trimEnd().takeIf { it.isNotEmpty() }?.lineSequence()?.forEach { line ->
                appendLine("  $line")
            }
        }
    }

    // Gives a one-line summary of a result for the log. For a Failed result each attempt's field
    // of view is printed to four decimals with Locale.ROOT, so the decimal point stays a dot in
    // every locale, e.g. "fov 1.2346° z auto exit none".
    private fun describeSolveResult(result: SolveResult, expectedWidth: Int, expectedHeight: Int): String {
        return when (result) {
            is SolveResult.Solved -> if (result.value.width == expectedWidth
                && result.value.height == expectedHeight
            ) "solved (${result.attempts.size} attempt(s))"
            else "solved a ${result.value.width}\u00d7${result.value.height} grid," +
                " not $expectedWidth\u00d7$expectedHeight"
            is SolveResult.Unavailable -> "not available (${result.code}): ${result.message}"
            is SolveResult.Failed -> "failed (${result.code}): ${result.message}" +
                if (result.attempts.isEmpty()) "" else "; attempts " +
                    result.attempts.joinToString { attempt ->
                        "fov ${"%.4f".format(Locale.ROOT, attempt.fov)}\u00b0 z ${attempt.z ?: "auto"}" +
                            " exit ${attempt.exit ?: "none"}"
                    }
        }
    }

    // Records the unavailable note, then continues to the pixInsight stage with the log.
    private fun reportAstapUnavailable(
        path: String,
        result: SolveResult.Unavailable,
        log: String,
    ) {
        setAstapNote(path, AstapMessages.unavailableNote(result))
        solveWithPixInsight(path, log)
    }

    // Runs the pixInsight stage. It takes the log kept by solveWithPixInsight and solves the
    // display copy with the hint scale converted to display pixels. It then either offers a
    // matching solution or sets a note, reports both stages' logs and may go on to the online
    // stage.
    private fun runPixInsight(task: SolveTask) {
        refreshEntry(task.path)
        // Removed rather than just read, so that a later run of this stage does not reuse the log.
        val astapLine = pixInsightAccounts.remove(task.path) ?: "ASTAP: (no account kept)"
        // An entry removed in the meantime ends the stage without a report, and the log removed
        // above is discarded.
        val entry = gallery.get(task.path) ?: return
        val solver = pixInsight ?: return
        val display = gallery.displayPath(task.path)?.takeIf { Files.isRegularFile(it) }
        val outcome = if (display == null) SolveOutcome.NotRun(
            "PixInsight was not tried: the gallery copy of this image is missing.",
        ) else {
            val position = positionHintFor(entry)
            val center = position.center
            // Any throwable from the solver becomes a Failed outcome, so it is reported like any
            // other failure.
            try {
                solver.solve(
                    PixInsightJob(
                        task.path,
                        display,
                        entry.width,
                        entry.height,
                        position.scale?.let { scaleToDisplay(it, entry) },
                        center?.first,
                        center?.second,
                    ),
                    task.progress,
                )
            } catch (error: Throwable) {
                SolveOutcome.Failed(PixInsightFailure.of(describeError(error)))
            }
        }
        if (!isCurrentAttempt(task)) return
        val reason = when (outcome) {
            is SolveOutcome.Solved -> {
                // return putOffer leaves the method from inside the when; only a solution of
                // matching size reaches it.
                if (outcome.value.width == entry.width
                    && outcome.value.height == entry.height) {
                    setPixInsightNote(task.path, null)
                    return putOffer(
                        task,
                        SolveOffer.Suggested(
                            task.path,
                            outcome.withTime(clock().toString()),
                            "pixinsight",
                        ),
                    )
                }
                "PixInsight solved a different image size than this one."
            }
            is SolveOutcome.NotRun -> outcome.message
            is SolveOutcome.Failed -> outcome.message
        }
        // Every outcome that is not an offer reports both stages' logs together, then hands over
        // to the online stage if the entry's flag allows it.
        setPixInsightNote(task.path, reason)
        reportOutcome(
            task.path,
            listOf(astapLine, formatPixInsightLog("PixInsight", reason, task.progress.trace)),
        )
        solveOnlineIfEnabled(task.path)
    }

    // Used by both the pixInsight and online stages. The first line names the tool and the reason,
    // followed by the trace, indented.
    private fun formatPixInsightLog(
        tool: String,
        reason: String,
        trace: StepTraceLog,
    ): String {
        return buildString {
            appendLine("$tool: $reason")
            trace.getTrace().trimEnd().takeIf { it.isNotEmpty() }?.lineSequence()?.forEach { line ->
                appendLine("  $line")
            }
        }
    }

    // Sends a one-line concern and a full log to onNote. Without a reason the concern is built
    // from the current notes, so callers set the notes before reporting. Any exception, including
    // one from onNote, is swallowed.
    private fun reportOutcome(path: String, attempts: List<String>, reason: String? = null) {
        runCatching {
            val entry = gallery.get(path)
            val name = entry?.title?.takeIf { it.isNotBlank() } ?: path
            val concern = reason ?: "\"$name\" was not placed: ${getNotes(path) ?: "no solver placed it."}"
            onNote(concern, joinLog(buildReport(path, entry), attempts))
        }
    }

    // An entry removed before the report still gets a header naming its path.
    private fun buildReport(path: String, entry: GalleryEntry?): String {
        if (entry == null) return "Image: $path (no longer in the gallery)\n"
        return describeEntry(path, entry)
    }

    // Builds the report header: the original and display-copy paths and sizes, the position and
    // scale hints with their sources, and any linked master.
    private fun describeEntry(path: String, entry: GalleryEntry): String {
        return buildString {
            appendLine("Image: $path \"${entry.title}\"")
            entry.original?.let {
                appendLine("Original: ${it.path} (${it.width}\u00d7${it.height})")
            }
            appendLine("Display copy: ${gallery.displayPath(path) ?: "none"}" +
                " (${entry.width}\u00d7${entry.height})")
            val position = positionHintFor(entry)
            appendLine("Position hint: ${position.center?.let {
                "RA ${it.first}\u00b0, Dec ${it.second}\u00b0" +
                    " (${describeSource(entry, position.centerSource, position.objectName)})"
            } ?: "none"}")
            // Shows both scales; for example, 1.2″/px of a 4000-pixel-high original is 4.8″/px on
            // a 1000-pixel-high display copy.
            appendLine("Scale hint: ${position.scale?.let {
                "$it\u2033/px of the original, ${scaleToDisplay(it, entry)}" +
                    "\u2033/px of the display copy (${describeSource(entry, position.scaleSource, null)})"
            } ?: "none"}")
            linkedMasters[path]?.let {
                appendLine("Linked master: ${it.path}, scale ${it.scale?.let { scale -> "$scale\u2033/px" } ?: "the image's"}")
            }
        }
    }

    // Runs the online stage on the Scheduler. It submits the display copy with the converted
    // hints, then hands waiting for the answer to onlineExecutor. Setting released tells enqueue's
    // finally not to remove the task, because runOnlineJob removes it once the answer is handled.
    private fun solveOnlineTask(task: SolveTask) {
        // Any exception during preparation or submission becomes a failure reason for the path.
        runCatching {
            refreshEntry(task.path)
            val entry = gallery.get(task.path) ?: return
            val solver = onlineSolverProvider()
            if (solver == null) {
                failSolve(task, "Online solving is not available.")
                return
            }
            val display = gallery.displayPath(task.path)?.takeIf { Files.isRegularFile(it) }
            if (display == null) {
                failSolve(task, "The gallery copy of this image is missing.")
                return
            }
            val position = positionHintFor(entry)
            val center = position.center
            val submitted = solver.submit(
                OnlineSolveRequest(
                    display,
                    position.scale?.let { scaleToDisplay(it, entry) },
                    center?.first,
                    center?.second,
                ),
            )
            // A task superseded while submitting stops here, and the submitted job is never sent.
            if (!isCurrentAttempt(task)) return
            task.released = true
            try {
                onlineExecutor.value.execute { runOnlineJob(task, entry, submitted) }
            } catch (notStarted: RejectedExecutionException) {
                // Reset so that enqueue's finally removes the task, since runOnlineJob will not
                // run.
                task.released = false
                failSolve(task, "The online solve could not start: the gallery is closing.")
            }
        }.onFailure { error ->
            failSolve(task, "The online solve failed: " + describeError(error))
        }
    }

    // Turns an online answer into an offer or a failure reason. A solution must match the display
    // grid; for example, an answer for a 3000×2000 grid on a 1500×1000 entry is reported as a
    // failure.
    private fun applyOnlineResult(
        task: SolveTask,
        entry: GalleryEntry,
        result: OnlineResult,
    ) {
        if (!isCurrentAttempt(task)) return
        when (result) {
            is OnlineResult.Solved -> {
                if (result.value.width == entry.width
                    && result.value.height == entry.height
                ) {
                    putOffer(
                        task,
                        SolveOffer.Suggested(
                            task.path,
                            result.withTime(clock().toString()),
                            "online",
                        ),
                    )
                } else {
                    failSolve(
                        task,
                        "astrometry.net answered for a ${result.value.width}\u00d7"
                            + "${result.value.height} grid, not this image's.",
                    )
                }
            }
            is OnlineResult.NoKey ->
                failSolve(task, "No astrometry.net API key is set (App settings).")
            is OnlineResult.Failed -> failSolve(task, result.message)
        }
        // After a solution or a retryable failure the placementFlag is cleared, so
        // solveOnlineIfEnabled stops queueing this path on its own. NoKey and the errors in
        // nonRetryableErrors keep the flag.
        if (isRetryable(result) && isCurrentAttempt(task)) {
            if (gallery.get(task.path)?.placementFlag == true) {
                gallery.update(task.path, ::clearPlacementFlag)
            }
        }
    }

    // Solved counts as retryable here, which is what lets the flag be cleared after a success.
    private fun isRetryable(result: OnlineResult): Boolean = when (result) {
        is OnlineResult.Solved -> true
        is OnlineResult.NoKey -> false
        is OnlineResult.Failed -> !nonRetryableErrors.contains(result.code)
    }

    // Records an online failure reason only for a current task, so a cancelled task leaves no
    // failure behind. It then notifies listeners and reports the reason with the trace from the
    // task's cancelToken.
    private fun failSolve(task: SolveTask, reason: String) {
        synchronized(lock) {
            if (!isCurrent(task)) return
            failures[task.path] = reason
        }
        onChanged(task.path)
        val name = gallery.get(task.path)?.title?.takeIf { it.isNotBlank() } ?: task.path
        reportOutcome(
            task.path,
            listOf(formatPixInsightLog("astrometry.net", reason, task.cancelToken.trace)),
            "\"$name\" was not placed online: $reason",
        )
    }

    // Converts an arcsec-per-pixel scale given for the original image to the display copy by the
    // ratio of their heights; without an original the scale is unchanged. For example, 1.2 with an
    // original height of 4000 and a display height of 1000 gives 4.8.
    private fun scaleToDisplay(scale: Double, entry: GalleryEntry): Double {
        val original = entry.original
        return scale * (original?.height ?: entry.height) / entry.height
    }

    fun getOffer(path: String): SolveOffer? = offers[path]

    fun getFailure(path: String): String? = failures[path]

    // Applies the pending Suggested offer; a ProjectMaster offer is not accepted here. On success
    // the offer is removed only if it is still the same object, so an offer posted meanwhile
    // survives, and the notes are cleared.
    fun acceptOffer(path: String): Failure<GalleryEntry> {
        val offer = offers[path] as? SolveOffer.Suggested
            ?: return Failure.Failed("No placement is on offer for this image.")
        return gallery.setPlacement(path, offer.placement)
            .also { result ->
                if (result is Failure.Fallback) {
                    offers.remove(path, offer)
                    clearNotes(path)
                    onChanged(path)
                }
            }
    }

    // Notifies listeners only when an offer was actually removed.
    fun dismissOffer(path: String) {
        if (offers.remove(path) != null) onChanged(path)
    }

    // A null placement does nothing and returns null. Unlike acceptOffer, this leaves any pending
    // offer in place.
    fun placeManually(path: String, placement: Placement?): Failure<GalleryEntry>? {
        if (placement == null) return null
        return gallery.setPlacement(path, placement).also { result ->
            if (result is Failure.Fallback) clearNotes(path)
        }
    }

    // Stores the offer only if the task is still current. The check runs under lock so that
    // cancelPending cannot slip in between the check and the write.
    private fun putOffer(task: SolveTask, offer: SolveOffer) {
        synchronized(lock) {
            if (!isCurrent(task)) return
            offers[offer.path] = offer
        }
        onChanged(offer.path)
    }

    // Returns a snapshot of the path's tasks, copied under lock so callers can read it while tasks
    // finish.
    fun getPendingSummaries(path: String): List<PendingSummary> {
        synchronized(lock) {
            return pendingTasks[path].orEmpty().map {
                PendingSummary(it.mode, it.started)
            }
        }
    }

    // Invalidates every earlier task for the path by raising attemptCounts, even when none are
    // pending. It also cancels the tasks that are queued or running; a running task notices
    // through isCurrentAttempt and through its cancelled context and token.
    fun cancelPending(path: String) {
        val canceled: List<SolveTask>
        synchronized(lock) {
            attemptCounts[path] = (attemptCounts[path] ?: 0) + 1
            canceled = pendingTasks.remove(path).orEmpty()
        }
        // cancel() runs outside lock because it calls into the scheduler handle and the solver
        // contexts.
        canceled.forEach { it.cancel() }
        if (canceled.isNotEmpty()) onChanged(path)
    }

    // On a successful removal, all per-path state is cleared, hints and master options included.
    fun removeEntry(path: String): Failure<SyncResult> {
        val removal = gallery.remove(path)
        if (removal is Failure.Fallback) {
            clearEntryState(path, keepHints = false)
            // onEntryRemoved fires only for entries the gallery did not keep.
            if (!removal.value.kept) runCatching { onEntryRemoved(path) }
        }
        return removal
    }

    // Adding an image clears the offers, notes and tasks for the path but keeps its hints and
    // master options.
    fun addImage(path: String, source: Path): Failure<AddResult> {
        return gallery.add(path, source).also { result ->
            if (result is Failure.Fallback) clearEntryState(path, keepHints = true)
        }
    }

    private fun clearEntryState(path: String, keepHints: Boolean) {
        // Runs first so that any task still running fails isCurrent and cannot write an offer or
        // failure after the maps are cleared.
        cancelPending(path)
        synchronized(lock) {
            offers.remove(path)
            failures.remove(path)
            astapNotes.remove(path)
            pixInsightNotes.remove(path)
            pixInsightAccounts.remove(path)
        }
        if (!keepHints) {
            hints.remove(path)
            linkedMasters.remove(path)
        }
        // Exceptions from onRemoved are swallowed so that onChanged still fires.
        runCatching { onRemoved(path) }
        onChanged(path)
    }

    // Stops each executor only if it was ever created, so a resolver that never posted does not
    // start threads just to stop them. Tasks still waiting in the executors are not run.
    fun shutdown() {
        if (postExecutor.isInitialized()) postExecutor.value.shutdownNow()
        if (onlineExecutor.isInitialized()) onlineExecutor.value.shutdownNow()
    }

    // Takes a snapshot of the busy paths first, because cancelPending changes pendingTasks.
    fun cancelAll() {
        val paths = synchronized(lock) { pendingTasks.keys.toList() }
        paths.forEach { cancelPending(it) }
    }

    // Registers a task under the path's current attempt number and submits it to the scheduler.
    // The scheduled body skips a cancelled task, marks the task started, runs the stage, and
    // afterwards removes the task unless the stage released it to another thread.
    private fun enqueue(
        path: String,
        mode: SolveStage,
        run: (SolveTask) -> Unit,
    ): SolveTask {
        val task: SolveTask
        synchronized(lock) {
            task = SolveTask(path, mode, attemptCounts[path] ?: 0)
            pendingTasks.getOrPut(path) { mutableListOf() }.add(task)
        }
        // handle is set both from submit's return value and inside the body, so it is known
        // whichever comes first: the body starting or submit returning.
        task.handle = scheduler.submit { handle ->
            task.handle = handle
            // The task's progress context calls this cleanup, which releases the handle while the
            // scheduler is still open.
            task.setCleanup { onHandleRemoved(handle) }
            try {
                if (!task.cancelled) {
                    task.started = true
                    onChanged(path)
                    run(task)
                }
            } finally {
                if (!task.released) removeTask(task)
            }
        }
        // A cancel that arrived before handle was assigned could not reach the scheduler;
        // cancelling here closes that gap.
        if (task.cancelled) task.handle?.cancel()
        onChanged(path)
        return task
    }

    private fun onHandleRemoved(handle: Scheduler.Handle) {
        if (scheduler.isOpen()) scheduler.release(handle)
    }

    // Removes the task, and the path's key once the list is empty. It notifies listeners only if
    // the task was still listed, so a task already dropped by cancelPending causes no second
    // notice.
    private fun removeTask(task: SolveTask) {
        val changed = synchronized(lock) {
            pendingTasks[task.path]?.let { tasks ->
                val removed = tasks.remove(task)
                if (tasks.isEmpty()) pendingTasks.remove(task.path)
                removed
            } ?: false
        }
        if (changed) onChanged(task.path)
    }

    private fun isCurrentAttempt(task: SolveTask): Boolean {
        return synchronized(lock) { isCurrent(task) }
    }

    // The caller must hold lock. For example, a task with attempt 0 stops being current once
    // cancelPending has raised the path's count to 1.
    private fun isCurrent(task: SolveTask): Boolean {
        return !task.cancelled && (attemptCounts[task.path] ?: 0) == task.attempt
    }

    // Runs on postExecutor: resolves object names, then schedules postCommit. It checks cancelled
    // before and after resolution, and cancels the new handle if a cancellation arrived while
    // scheduling.
    private fun postTask(
        cancelled: AtomicBoolean,
        request: SolveRequest,
        handle: AtomicReference<Scheduler.Handle?>,
        published: AtomicBoolean,
        launched: OnlineRequest,
    ) {
        var scheduled = false
        try {
            if (cancelled.get()) return
            val objects = resolveObjects(request)
            if (cancelled.get()) return
            handle.set(scheduler.submit { scheduledHandle ->
                postCommit(published, cancelled, launched, request, objects, scheduledHandle)
            })
            scheduled = true
            // onPostCancelled may have run before handle was set, at a time when it had nothing to
            // cancel.
            if (cancelled.get()) handle.get()?.cancel()
        } catch (stopped: RejectedExecutionException) {
            failPost(launched, "Posting stopped: the gallery is closing.")
        } catch (error: Exception) {
            failPost(launched, "Could not post ${request.target.image}: ${error.message}")
        } finally {
            // Until the commit is scheduled, nothing else completes the request.
            if (!scheduled) failPost(launched, "Posting stopped.")
        }
    }

    // Scheduler task that finishes a post. Once published is set, onPostCancelled leaves
    // completing the future to this method, which reports the cancellation itself when it sees the
    // flag.
    private fun postCommit(
        published: AtomicBoolean,
        cancelled: AtomicBoolean,
        launched: OnlineRequest,
        request: SolveRequest,
        objects: ResolvedObjects,
        scheduledHandle: Scheduler.Handle,
    ) {
        // Once published, a cancellation leaves completing the request to this continuation.
        published.set(true)
        try {
            if (cancelled.get()) {
                failPost(launched, "Posting was cancelled.")
                return
            }
            launched.future.complete(
                commit(request, objects) { onHandleRemoved(scheduledHandle) },
            )
        } catch (error: Exception) {
            failPost(launched, "Could not post ${request.target.image}: ${error.message}")
        } finally {
            // Fails the request as a last step, in case nothing above completed it.
            failPost(launched, "Posting stopped.")
        }
    }

    // Cancellation path of the request returned by post. It sets the flag and cancels any
    // scheduled commit; if postCommit has not started, it fails the future at once.
    private fun onPostCancelled(
        cancelled: AtomicBoolean,
        handle: AtomicReference<Scheduler.Handle?>,
        published: AtomicBoolean,
        request: OnlineRequest,
    ) {
        cancelled.set(true)
        handle.get()?.cancel()
        if (!published.get()) {
            // Before the commit is published, the cancellation completes the request itself.
            request.future.complete(
                Outcome(Failure.Failed("Posting was cancelled."), emptyList()),
            )
        }
    }

    // Runs on onlineExecutor: sends the submitted job with the task's cancel token and applies the
    // answer. Exceptions become a failure reason, and the task is always removed, since enqueue
    // left that to this thread.
    private fun runOnlineJob(
        task: SolveTask,
        entry: GalleryEntry,
        submitted: OnlineJob,
    ) {
        try {
            if (isCurrentAttempt(task)) applyOnlineResult(task, entry, submitted.send(task.cancelToken))
        } catch (error: Throwable) {
            failSolve(task, "The online solve failed: " + describeError(error))
        } finally {
            removeTask(task)
        }
    }

    // Returns whether this call was the one that completed the future.
    private fun failPost(launched: OnlineRequest, message: String): Boolean {
        return launched.future.complete(Outcome(Failure.Failed(message), emptyList()))
    }

    private fun clearPlacementFlag(entry: GalleryEntry): GalleryEntry {
        return entry.copy(placementFlag = null)
    }

    // One queued run of a stage; attempt ties it to attemptCounts. The fields are volatile because
    // the scheduler task, the online thread and cancelling callers all read and write them.
    private class SolveTask(
        val path: String,
        val mode: SolveStage,
        val attempt: Int,
    ) {
        @Volatile
        var handle: Scheduler.Handle? = null

        @Volatile
        var started = false

        @Volatile
        var cancelled = false
            private set

        @Volatile
        var released = false

        @Volatile
        private var cleanup: () -> Unit = {}

        /**
         * The context handed to the local solvers; its callback runs the cleanup set by enqueue.
         */
        val progress: SolveContext = SolveContext { cleanup() }
        /**
         * Cancellation and trace object used by the online stage and by failSolve's report.
         */
        val cancelToken: SolveControl = SolveControl()

        fun setCleanup(value: () -> Unit) {
            cleanup = value
        }

        /**
         * Marks the task and cancels each channel it may be waiting on: its scheduler handle, the
         * solver context and the online token.
         */
        fun cancel() {
            cancelled = true
            handle?.cancel()
            progress.cancel()
            cancelToken.cancel()
        }
    }

    // resolved holds the coordinates found at post time; unresolved keeps the trimmed names for
    // the Outcome.
    private class ResolvedObjects(
        val resolved: List<GalleryObject>,
        val unresolved: List<String>,
    )

    companion object {
        private val fitsExtensions = setOf("fit", "fits", "fts")
        /**
         * Online error codes that leave the placementFlag set.
         */
        private val nonRetryableErrors = setOf(
            SolveError.BAD_INPUT,
            SolveError.BAD_HINTS,
            SolveError.ENCODING_FAILED,
            SolveError.LOGIN_FAILED,
            SolveError.CANCELLED,
        )

        /**
         * Joins a header and the step logs, each step ending in exactly one newline. Only when the
         * total exceeds limit is each step cut to an equal share, never below 2048 characters, so
         * the result can still exceed limit. For example, a 576-character header with four
         * 10000-character steps totals 40576, which exceeds 24576, so each step keeps about 6000
         * characters.
         */
        fun joinLog(header: String, steps: List<String>, limit: Int = 24576): String {
            val lines = steps.map { it.trimEnd() + "\n" }
            if (header.length + lines.sumOf { it.length } > limit && lines.isNotEmpty()) {
                val perStep = ((limit - header.length) / lines.size).coerceAtLeast(2048)
                return header + lines.joinToString("") { truncateStep(it, perStep) }
            }
            return header + lines.joinToString("")
        }

        /**
         * Keeps the start and end of a step around a marker that counts the dropped characters.
         * The head is cut back to its last newline and the tail starts after its first, so neither
         * side ends in a partial line unless that half holds no newline at all.
         */
        fun truncateStep(step: String, maxLength: Int): String {
            if (step.length <= maxLength) return step
            val half = maxLength / 2
            // For a 10000-character step and a maxLength of 6000, each side starts from 3000
            // characters before being trimmed to a line boundary; the marker then counts whatever
            // lies between head and tail.
            val head = step.take(half).substringBeforeLast('\n', step.take(half)).trimEnd()
            val tailPart = step.takeLast(half)
            val tail = tailPart.substringAfter('\n', tailPart)
            return head + "\n\u2026 (" + (step.length - head.length - tail.length) +
                " characters of this step not logged) \u2026\n" + tail
        }

        /**
         * Returns the lowercased text after the last dot, or an empty string for a name without
         * one.
         */
        private fun extensionOf(path: Path): String {
            return path.fileName.toString().substringAfterLast('.', "").lowercase()
        }

        // FITS files sort first, then XISF, then anything else.
        private fun formatRank(path: Path): Int {
            val extension = extensionOf(path)
            return if (extension in fitsExtensions) 0 else if (extension == "xisf") 1 else 2
        }

        /** The header files for [path]: a folder's FITS/XISF/.wcs files, or an image's [siblingFiles]. */
        fun listImages(path: Path): List<Path> {
            // A path that is not a folder is treated as an image and gets its sibling header
            // files. Listing errors yield an empty list.
            if (!Files.isDirectory(path)) return siblingFiles(path)
            return runCatching {
                Files.list(path).use { stream ->
                    stream.filter { extensionOf(it).let { ext -> ext in fitsExtensions || ext == "xisf" || ext == "wcs" } }
                        .sorted(compareBy<Path>({ formatRank(it) }, { it.fileName.toString() })).toList()
                }
            }.getOrDefault(emptyList())
        }

        /**
         * Lists the files in the image's folder with the same base name, compared ignoring case,
         * and a FITS, XISF or .wcs extension, excluding the image itself. For M31.jpg, m31.fits
         * and M31.wcs match, while M31_2.fits does not.
         */
        fun siblingFiles(image: Path): List<Path> {
            val folder = image.toAbsolutePath().parent ?: return emptyList()
            val name = image.fileName.toString()
            // Only the last extension is removed, so "a.b.fits" has the base "a.b".
            val base = name.substringBeforeLast('.', name)
            return runCatching {
                Files.list(folder).use { stream ->
                    stream.filter { candidate ->
                        val candidateName = candidate.fileName.toString()
                        candidateName != name &&
                            candidateName.substringBeforeLast('.', candidateName).equals(base, ignoreCase = true) &&
                            extensionOf(candidate).let { it in fitsExtensions || it == "xisf" || it == "wcs" }
                    }.sorted(compareBy<Path>({ formatRank(it) }, { it.fileName.toString() })).toList()
                }
            }.getOrDefault(emptyList())
        }
    }
}
