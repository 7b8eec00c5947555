package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.processing.PixInsightGallerySolve
import com.taldarix.nightfront.processing.PixInsightInstall
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.RunCapabilities
import com.taldarix.nightfront.processing.ImageSolverFinder
import com.taldarix.nightfront.processing.InstallRefusals
import com.taldarix.nightfront.processing.StackRunner
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The local PixInsight plate solve: it runs the gallery solve script
 * inside PixInsight on a copy of the image and turns the result JSON
 * into a [SolveOutcome].
 *
 * A solve takes the processing-run lock. A held lock answers the
 * refusal that names its holder.
 */
public class PixInsightSolver(
    private val pathProvider: () -> Path?,
    private val runGate: (context: String, body: () -> SolveOutcome) -> SolveOutcome?,
    private val lockHolder: () -> String?,
    private val runContext: StackRunner,
    private val runLabel: String,
    private val workRoot: Path = InboxSorter.galleryRoot(),
    private val solverLocator: (installDirectory: Path) -> Prepared =
        Support::prepareLive,
    private val clock: () -> Long = System::nanoTime,
    /**
     * True when the given path is a UNC path or lies on a network
     * filesystem.
     */
    private val networkVolumeCheck: (String) -> Boolean = Support::isOnNetworkVolume,
    /**
     * Reads the PixInsight version for the step trace; null when it
     * cannot be read.
     */
    private val versionReader: (Path) -> String? = { install ->
        runCatching { PixInsightInstall.detect(install)?.toString() }.getOrNull()
    },
) : Solver {

    /** A not-run answer remembered for an install. */
    private data class Unconfigured(
        val line: String,
        val at: Long,
        val indexOnly: Boolean,
    )

    /**
     * Not-run answers keyed by install, kept for
     * [REMEMBERED_ANSWER_MINUTES]. One that came from an index status
     * (indexOnly) does not answer a hinted solve.
     */
    private val rememberedAnswers = ConcurrentHashMap<Path, Unconfigured>()

    // The next solve of every install launches afresh instead of repeating a remembered not-run
    // answer.
    override fun clear() {
        rememberedAnswers.clear()
    }

    override fun solve(
        request: PixInsightJob,
        context: SolveContext,
    ): SolveOutcome {
        val trace = context.trace
        trace.logLine(
            "PixInsight solve of ${request.image.fileName} " +
                "(${request.width}×${request.height}): scale " +
                "${request.scale?.let { "$it″/px" } ?: "none"}, position " +
                (
                    if (request.ra != null && request.dec != null) {
                        "RA ${request.ra}°, Dec ${request.dec}°"
                    } else {
                        "none"
                    }
                    ) + (
                if (request.hinted) ", hinted" else ", hint-less (blind)"
            ),
        )

        val install = pathProvider()
        if (install == null) {
            trace.logLine("no PixInsight is set")
            return SolveOutcome.NotRun(
                "PixInsight was not tried: none is set on this computer " +
                    "(App settings › Paths).",
            )
        }
        trace.logBlock("executable", install.toString())
        // A version that cannot be read is logged as "unknown" and does not stop the solve.
        trace.logBlock("version", versionReader(install) ?: "unknown")
        // The id becomes a folder name under workRoot, so only 1 to 128 letters, digits, dots,
        // underscores and hyphens are accepted, and matches() requires the whole id to fit.
        if (!ID_PATTERN.matches(request.id)) {
            return SolveOutcome.Failed(Messages.internalFailure("the image's id is unusable"))
        }

        // An index-only answer (no-index or index-missing) is skipped for a hinted request, which
        // goes on to launch; any other remembered answer short-circuits every request for this
        // install until it expires.
        val remembered = rememberedAnswers[install]
        if (remembered != null) {
            val age = clock() - remembered.at
            // The age is in clock nanoseconds; with the 15-minute bound an answer expires once
            // 900,000,000,000 ns have passed.
            if (age >= TimeUnit.MINUTES.toNanos(REMEMBERED_ANSWER_MINUTES)) {
                // The two-argument remove deletes the entry only if it is still this one, so an
                // answer stored meanwhile by another solve is kept.
                rememberedAnswers.remove(install, remembered)
            } else if (!remembered.indexOnly || !request.hinted) {
                trace.logLine(
                    "not launched: the answer remembered " +
                        "${TimeUnit.NANOSECONDS.toSeconds(age)} s ago " +
                        "(kept $REMEMBERED_ANSWER_MINUTES min; Re-solve asks afresh): " +
                        remembered.line,
                )
                return SolveOutcome.NotRun(remembered.line)
            }
        }

        when (val lookup = solverLocator(install)) {
            is Prepared.Refused -> {
                trace.logLine("not launched: the install check refused it: ${lookup.reason}")
                return SolveOutcome.NotRun(Messages.installRefused(lookup.reason))
            }
            is Prepared.Ready -> {
                val solver = lookup.imageSolverScript
                trace.logBlock("ImageSolver", solver.toString())
                // The image is checked only after the install check, so an install refusal is
                // reported first.
                if (!Files.isRegularFile(request.image)) {
                    return SolveOutcome.NotRun(
                        "PixInsight was not tried: the gallery copy of this image is missing.",
                    )
                }
                // Cancellation is checked before the lock is asked for, so a cancelled solve never
                // waits on or takes the lock.
                if (context.isCancelled()) return SolveOutcome.Failed("PixInsight was cancelled.")
                // runGate returns null when the run lock is held, and then the body never runs;
                // the solve itself runs only while the lock is held.
                return runGate(GATE_CONTEXT) {
                    solveInFolder(install, solver, request, context)
                } ?: run {
                    // This fallback name is used only in the trace line.
                    val holder = lockHolder() ?: "a processing run"
                    trace.logLine("not launched: the run lock is held ($holder)")
                    SolveOutcome.NotRun(Messages.runLockHeld(lockHolder()))
                }
            }
        }
    }

    /**
     * Stages a copy of the gallery image in a fresh folder, runs the
     * gallery solve in PixInsight and maps its outcome. Afterwards the
     * folder is logged into the step trace and then deleted.
     */
    private fun solveInFolder(
        install: Path,
        imageSolverScript: Path,
        request: PixInsightJob,
        context: SolveContext,
    ): SolveOutcome {
        // Each image gets its own folder under workRoot, named by its id.
        val outputDirectory = workRoot.resolve(request.id)
        val solveFolder = outputDirectory.resolve(SOLVE_DIRECTORY)
        val startedAt = clock()
        try {
            // A folder left by an earlier solve of the same id is removed first, so a stale result
            // JSON or log cannot be read as this run's.
            runCatching { File(solveFolder.toString()).deleteRecursively() }
            Files.createDirectories(solveFolder)

            // A name without a dot gets "jpg"; for example "M31.FIT" stages as "gallery-copy.fit".
            val extension = request.image.fileName.toString()
                .substringAfterLast('.', "jpg").lowercase(Locale.ROOT)
            val stagedImage = solveFolder.resolve("gallery-copy.$extension")
            // PixInsight is handed the staged copy, never the gallery file itself.
            Files.copy(request.image, stagedImage, StandardCopyOption.REPLACE_EXISTING)
            val resultJson = solveFolder.resolve("gallery-solve.json")

            val solveRequest = PixInsightGallerySolve.Request(
                imagePath = stagedImage,
                resultJson = resultJson,
                imageSolverScript = imageSolverScript,
                ra = request.ra,
                dec = request.dec,
                scaleArcsecPerPx = request.scale,
            )
            val stamp = ProcessingRunDirs.formatter().format(Instant.now())
            val outcome = PixInsightGallerySolve.solve(
                install = install,
                request = solveRequest,
                logDirectory = solveFolder,
                context = runContext,
                stamp = stamp,
                label = runLabel,
                cancelled = { runThenCheckCancelled(context) },
            )

            return when (outcome) {
                PixInsightGallerySolve.Outcome.Cancelled ->
                    SolveOutcome.Failed("PixInsight was cancelled.")
                is PixInsightGallerySolve.Outcome.TimedOut ->
                    if (outcome.message.contains("did not finish within")) {
                        // Only a message saying the run did not finish within its bound counts as
                        // a timeout; any other timed-out message is reported as an internal
                        // failure.
                        SolveOutcome.Failed(describeTimeout(outcome.indexPath))
                    } else {
                        SolveOutcome.Failed(Messages.internalFailure(outcome.message))
                    }
                is PixInsightGallerySolve.Outcome.Finished -> {
                    // toSolveOutcome only maps the result; the not-run answer is remembered below,
                    // keyed by install.
                    val result = toSolveOutcome(
                        wholeRun = outcome.result,
                        imageWidth = request.width,
                        imageHeight = request.height,
                    )
                    // A not-run answer is remembered for this install;
                    // one that came from an index status only answers
                    // hint-less requests (see rememberedAnswers).
                    if (result is SolveOutcome.NotRun) {
                        // The time is taken when the answer is stored, not when the solve started,
                        // so the 15 minutes run from the end of the solve.
                        rememberedAnswers[install] = Unconfigured(
                            line = result.line,
                            at = clock(),
                            indexOnly = outcome.result.status in indexStatuses,
                        )
                    }
                    result
                }
            }
        } catch (e: Exception) {
            context.trace.logLine("threw: ${e.javaClass.simpleName}: ${e.message}")
            return SolveOutcome.Failed(Messages.internalFailure(e.message ?: e.javaClass.simpleName))
        } finally {
            // The report reads the result JSON and the script log from the solve folder, so it
            // must run before the folder is deleted; each cleanup step is wrapped so that one
            // failing neither replaces the outcome nor skips the next step.
            runCatching { logSolveReport(context.trace, solveFolder, startedAt) }
            runCatching { File(solveFolder.toString()).deleteRecursively() }
            // Best-effort: removes the image's folder once it is empty.
            runCatching { Files.deleteIfExists(outputDirectory) }
        }
    }

    /**
     * Writes what the solve left into the step trace: elapsed time
     * against the solve bound, the fields of the result JSON, and the
     * solve script's gallery-solve.js.log.
     */
    private fun logSolveReport(trace: StepTraceLog, solveFolder: Path, startedAt: Long) {
        trace.logBlock(
            "elapsed",
            "${TimeUnit.NANOSECONDS.toMillis(clock() - startedAt)} ms " +
                "(bound ${PixInsightGallerySolve.solveTimeout().toMinutes()} min)",
        )
        val resultJson = solveFolder.resolve("gallery-solve.json")
        val result = runCatching {
            PixInsightGallerySolve.parse(Files.readString(resultJson))
        }.getOrNull()
        if (result == null) {
            trace.logLine(
                "result JSON: ${if (Files.isRegularFile(resultJson)) "unreadable" else "not written"}",
            )
        } else {
            trace.logLine(
                "result JSON: status ${result.status}, " +
                    "finished ${result.finished ?: "no (cut short)"}, " +
                    "blind solver ${result.blindSolver ?: "not chosen"}, " +
                    "blind ${result.blind}, " +
                    "catalog ${result.catalog ?: "none"}, " +
                    "creator ${result.creator ?: "none"}",
            )
            trace.logBlock("error", result.error)
            // The astrometric index the solve named, and whether it
            // lies on a network drive.
            val usedIndex = result.astrometricIndex?.takeIf { it.isNotBlank() }
            // With no index named, the block is written with a null value.
            trace.logBlock(
                "astrometric index",
                usedIndex?.let { path ->
                    val network = runCatching { networkVolumeCheck(path) }.getOrDefault(false)
                    path + if (network) " (on a network drive)" else " (local)"
                },
            )
            trace.logLines("console", result.console)
        }
        val log = solveFolder.resolve("gallery-solve.js.log")
        trace.logFile("gallery-solve.js.log", log)
    }

    /**
     * Runs the context's check, ignoring its failure, and returns
     * whether a cancellation was requested.
     */
    private fun runThenCheckCancelled(context: SolveContext): Boolean {
        // A failure of the context's gate is ignored so that the cancellation flag is still read
        // and returned.
        runCatching { context.runGate() }
        return context.isCancelled()
    }

    /**
     * The answer to a solve that ran out of time: a network-drive
     * explanation when the index lies on a network volume, else a
     * plain timeout line.
     */
    private fun describeTimeout(indexPath: String?): String =
        indexPath
            ?.takeIf { runCatching { networkVolumeCheck(it) }.getOrDefault(false) }
            ?.let { Messages.networkIndexTimeout(it) }
            ?: "PixInsight timed out."

    /**
     * The install check's verdict on a PixInsight install: ready to
     * launch with its ImageSolver script, or a refusal with its reason.
     */
    public sealed interface Prepared {
        public data class Ready(val imageSolverScript: Path) : Prepared

        public data class Refused(val reason: String) : Prepared
    }

    /**
     * The pure helpers: the install check over the chosen path and the
     * result JSON to the solver outcome the front end renders.
     */
    public companion object Support {
        /** Checks an install and finds its ImageSolver script. */
        public fun prepareLive(installDirectory: Path): Prepared {
            val refusal = InstallRefusals.find(installDirectory)
            // A refusal that begins with the warning sign only warns;
            // it does not block.
            if (refusal != null && !refusal.startsWith("\u26a0\ufe0f")) {
                return Prepared.Refused(refusal)
            }
            // Both lookups run before the script is tested, because refusalFor judges the found
            // script against what the install bundles.
            val script = ImageSolverFinder.find(installDirectory)
            val bundled = RunCapabilities.find(installDirectory)
            val scriptRefusal = ImageSolverFinder.refusalFor(bundled, script)
            if (scriptRefusal != null) return Prepared.Refused(scriptRefusal)
            // refusalFor can pass a missing script, so its absence is refused here.
            if (script == null) {
                return Prepared.Refused(
                    "ImageSolver was not found in this PixInsight install",
                )
            }
            return Prepared.Ready(script)
        }

        /** Maps the status of a result JSON to a solve outcome. */
        public fun toSolveOutcome(
            wholeRun: PixInsightGallerySolve.SolveResult,
            imageWidth: Int,
            imageHeight: Int,
        ): SolveOutcome = when (wholeRun.status) {
            "index-missing" -> SolveOutcome.NotRun(
                Messages.indexMissing(wholeRun.astrometricIndex),
            )
            // A solution that did not come from the local Gaia star
            // database is discarded.
            "solved" -> if (PixInsightGallerySolve.usesLocalGaia(wholeRun.catalog)) {
                buildSolution(wholeRun, imageWidth, imageHeight)
            } else {
                SolveOutcome.Failed(
                    "PixInsight could not solve it: it did not use its local Gaia star " +
                        "database, so the solution was discarded.",
                )
            }
            "no-blind-solver" -> SolveOutcome.NotRun(
                "PixInsight was not tried: its ImageSolver has no blind solver (update PixInsight).",
            )
            "no-index" -> SolveOutcome.NotRun(
                "PixInsight was not tried: its Gaia preferences " +
                    "name no astrometric index file (the separate " +
                    "gdr3-idx download, not the Gaia DR3 star database files).",
            )
            "no-star-database" -> SolveOutcome.NotRun(
                "PixInsight was not tried: no Gaia star " +
                    "database is set in its Gaia preferences.",
            )
            else -> SolveOutcome.Failed(cleanFailureText(wholeRun.error))
        }

        /**
         * Empty text or a known no-solution phrase reads as no
         * solution; any other text is shown as an internal failure,
         * capped at 200 characters.
         */
        public fun cleanFailureText(raw: String?): String {
            val text = raw?.trim().orEmpty()
            // A missing or blank error reads as a plain no-solution, not as an internal failure.
            if (text.isEmpty()) return "PixInsight found no solution."
            val recognisable = noSolutionPhrases.any { phrase ->
                text.contains(phrase, ignoreCase = true)
            }
            return if (recognisable) {
                "PixInsight found no solution."
            } else {
                // Unrecognised error text is cut to its first 200 characters.
                Messages.internalFailure(text.take(200))
            }
        }

        /**
         * Whether a path is a UNC path or lies on a network
         * filesystem; false when its filesystem cannot be read.
         */
        public fun isOnNetworkVolume(path: String): Boolean {
            // A path starting with two backslashes or two slashes counts as network without asking
            // the filesystem.
            if (path.trim().let { it.startsWith("\\\\") || it.startsWith("//") }) return true
            return runCatching {
                // A path that does not parse or does not exist throws here and so reads as local.
                val type = Files.getFileStore(Path.of(path.trim())).type().lowercase(Locale.ROOT)
                type in networkFsTypes
            }.getOrDefault(false)
        }

        /**
         * The filesystem types that mean a network volume: SMB/CIFS
         * (cifs, smbfs, smb3), NFS (nfs, nfs4), AFP, WebDAV and SSHFS.
         * Everything else is taken as a local disk.
         */
        public val networkFsTypes: Set<String> = setOf(
            "smbfs", "afpfs", "nfs", "nfs4",
            "webdav", "cifs", "smb3", "fuse.sshfs",
        )

        /**
         * Takes the part after "ImageSolver" out of a creator line;
         * any other non-blank text is returned trimmed.
         */
        public fun parseImageSolverName(raw: String?): String? {
            val text = raw?.trim().orEmpty()
            if (text.isEmpty()) return null
            // "ImageSolver 6.3" yields "6.3"; a bare "ImageSolver" or any other creator line is
            // returned whole.
            val match = Regex("""^ImageSolver\s+(\S+)$""").find(text)
            return match?.groupValues?.getOrNull(1) ?: text
        }

        /** Solved: translate the result's WCS into our solution */
        public fun buildSolution(
            wholeRun: PixInsightGallerySolve.SolveResult,
            imageWidth: Int,
            imageHeight: Int,
        ): SolveOutcome {
            val wcs = wholeRun.wcs
                ?: return SolveOutcome.Failed(Messages.unusableWcs("it carries no WCS"))
            // && binds tighter than ||, so each dimension is compared only when the WCS reports
            // it.
            if (wcs.imageWidth != null && wcs.imageWidth != imageWidth ||
                wcs.imageHeight != null && wcs.imageHeight != imageHeight
            ) {
                return SolveOutcome.Failed("PixInsight solved a different image size than this one.")
            }
            // Keys whose values are absent are left out rather than stored as empty text.
            val pairs = buildMap<String, String> {
                wcs.ctype1?.let { put("CTYPE1", it) }
                wcs.ctype2?.let { put("CTYPE2", it) }
                listOf(
                    "CRVAL1" to wcs.crval1,
                    "CRVAL2" to wcs.crval2,
                    "CRPIX1" to wcs.crpix1,
                    "CRPIX2" to wcs.crpix2,
                    "CD1_1" to wcs.cd11,
                    "CD1_2" to wcs.cd12,
                    "CD2_1" to wcs.cd21,
                    "CD2_2" to wcs.cd22,
                ).forEach { (key, value) -> value?.let { put(key, it.toString()) } }
            }
            // A CD matrix with a missing term is refused.
            if (listOf(wcs.cd11, wcs.cd12, wcs.cd21, wcs.cd22).any { it == null }) {
                // All four CD terms must be present; the pairs map alone would let a partial
                // matrix through.
                return SolveOutcome.Failed(Messages.unusableWcs("its CD matrix is incomplete"))
            }
            // Values may come wrapped in single quotes.
            val parsed = buildMap { pairs.forEach { (k, v) -> put(k, unquote(v)) } }
            // The headers are read with bottom-up row order; a flag from the header read or from
            // the result marks the solution as flagged.
            return when (val read = ImageHeaders.read(
                headers = parsed,
                rowOrder = ImageRowOrder.BOTTOM_UP,
                imageWidth = imageWidth,
                imageHeight = imageHeight,
                hasAnswer = true,
            )) {
                is ReadResult.Success -> SolveOutcome.Solved(
                    solution = read.value,
                    blind = wholeRun.blind,
                    solverName = parseImageSolverName(wholeRun.creator),
                    flagged = wholeRun.flagged || read.flag,
                )
                is ReadResult.Failure ->
                    SolveOutcome.Failed(Messages.unusableWcs(read.reason))
            }
        }

        /** Strip PixInsight's single-quote string wrapping */
        private fun unquote(raw: String): String {
            val text = raw.trim()
            // The length check keeps a lone "'" as it is; for example "'RA---TAN'" becomes
            // "RA---TAN".
            return if (text.length >= 2 && text.startsWith("'") && text.endsWith("'")) {
                text.substring(1, text.length - 1).trim()
            } else {
                text
            }
        }

        /** Substrings that mark a PixInsight doesn't-solve; any of them matches case-insensitively */
        private val noSolutionPhrases: List<String> = listOf(
            "Failed to perform the initial field alignment",
            "no blind solution",
            "Found too few stars",
            "did not solve the image",
        )

        /** The statuses whose not-run answer only answers hint-less requests */
        private val indexStatuses: Set<String> = setOf("no-index", "index-missing")

        /** How long a remembered not-run answer is kept */
        private const val REMEMBERED_ANSWER_MINUTES: Long = 15

        /** The folder that holds a solve's working files */
        private const val SOLVE_DIRECTORY: String = "pixinsight-solve"

        private const val GATE_CONTEXT: String = "Solving a Sky gallery image in PixInsight"

        private val ID_PATTERN: Regex = Regex("[A-Za-z0-9._-]{1,128}")
    }
}
