package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.io.path.extension

/**
 * Organize File: what survived the blink is filed into the night folders; what
 * was rejected is moved into the night's ignored folder and recorded in the
 * blink log.
 *
 * The Inbox\ is planned first ([plan]) and moved second ([commit]); the
 * destination decided while planning is the one the move uses.
 */
object InboxSorter {

    sealed interface Plan {

        data class Commit(
            val accepted: List<Move>,
            val rejected: List<Move>,
            /** Inbox\ files that were walked but are not among the given frames; they stay in Inbox\. */
            val notShown: List<Path>,
        ) : Plan {
            /**
             * Accepted moves come before rejected ones; commit handles them in this order.
             */
            val all: List<Move> get() = accepted + rejected
        }

        data class Refused(val reason: String) : Plan
    }

    data class Move(
        val source: Path,
        val destination: Path,
        val verdict: Verdict,
        /** Where the filing rules placed the frame; null when they were not applied. */
        val filing: NightFiler.Filing?,
    )

    enum class Verdict { ACCEPTED, REJECTED }

    data class InboxFrame(
        /** Looked up by its normalized form. */
        val path: Path,
        val objectName: String?,
        /** Observation time, handed to the filing rules. */
        val dateObs: Instant?,
    )

    /**
     * Pure: plan where every Inbox\ file goes, without moving anything.
     * [verdicts] is looked up by normalized path first, then by the path as
     * walked; a frame without a verdict counts as accepted.
     *
     * Inbox\ is walked, not just the given frames: a file that is not among
     * [frames] is listed as not shown and left in Inbox\.
     *
     * A REJECTED frame goes to the ignored folder of its night; an ACCEPTED one
     * is filed by [NightFiler] when filing rules are given and [rulesActive] is
     * off, else by the plain resolver.
     */
    fun plan(
        inbox: Path,
        frames: List<InboxFrame>,
        verdicts: Map<Path, Verdict>,
        ignoredFolder: String?,
        lightsRoot: Path,
        rulesActive: Boolean,
        folderNameFor: (objectName: String?) -> String,
        filingRules: NightFiler.Context?,
    ): Plan {
        /**
         * A name that is blank or only whitespace refuses the whole plan before Inbox\ is walked,
         * so no move is planned without a place for rejected frames.
         */
        val ruleIgnored = ignoredFolder?.trim()?.takeIf { it.isNotEmpty() }
            ?: return Plan.Refused(
                "this rig states no ignored folder name, so a rejected frame would still " +
                    "be scanned — set one in Processing › Settings › Rig first",
            )
        // The filing rules apply only while the plain rules are off
        val activeFilingRules = filingRules?.takeIf { !rulesActive }
        // Only the filing rules need the lights folder listed; the plain resolver doesn't.
        val registry = if (activeFilingRules != null) {
            // The lights folder is listed once for all frames; if it cannot be listed the whole
            // plan is refused rather than filing only some frames.
            NightFolderRecord.readRecords(lightsRoot, LightsFolderListing.list(lightsRoot))
                ?: return Plan.Refused(
                    "The lights folder could not be listed, so the frames' nights cannot be " +
                        "decided. Nothing was moved; try again.",
                )
        } else {
            emptyMap()
        }
        val byPath = frames.associateBy { it.path.normalize() }

        val accepted = mutableListOf<Move>()
        val rejected = mutableListOf<Move>()
        val notShown = mutableListOf<Path>()
        for (file in listFiles(inbox)) {
            val frame = byPath[file.normalize()]
            val fileName = file.fileName?.toString()
            // A walked path without a file name cannot be given a destination, so it is treated
            // like a file that is not among the frames.
            if (frame == null || fileName == null) {
                // Not among the given frames: stated as not shown, left in Inbox\
                notShown.add(file)
                continue
            }
            val verdict = verdicts[file.normalize()] ?: verdicts[file] ?: Verdict.ACCEPTED
            val filing = if (activeFilingRules != null) {
                NightFiler.filing(lightsRoot, frame.dateObs, activeFilingRules, registry)
            } else {
                null
            }
            // The filing rules' folder wins; the plain resolver is used only when no filing was
            // made or it named no folder.
            val nightFolder = filing?.folder ?: DestinationResolver.resolveDestination(
                root = lightsRoot.resolve(fileName),
                sourceFolderName = folderNameFor(frame.objectName),
                lightsRoot = lightsRoot,
                ambiguous = rulesActive,
                rejectFolderName = ruleIgnored,
            )
            when (verdict) {
                Verdict.ACCEPTED -> accepted += Move(file, nightFolder.resolve(fileName), verdict, filing)
                // REJECTED → the night's Ignored\ folder
                Verdict.REJECTED -> {
                    // A rejected frame lands one level deeper, e.g. a night folder N and ignored
                    // name "Ignored" give N/Ignored/frame.fits.
                    val ignored = nightFolder.resolve(ruleIgnored)
                    rejected += Move(file, ignored.resolve(fileName), verdict, filing)
                }
            }
        }
        // Sorted so the result lists and the summary come out in a stable order
        return Plan.Commit(
            accepted.sortedBy { it.destination.toString() },
            rejected.sortedBy { it.destination.toString() },
            notShown.sorted(),
        )
    }

    private fun listFiles(path: Path): List<Path> {
        if (!Files.isDirectory(path)) return emptyList()
        // A walk that fails part-way yields no files rather than an exception
        val walked = runCatching {
            Files.walk(path).use { tree ->
                tree.filter { isImageFile(it) }
                    .filter { !isHiddenBelow(it, path) }
                    .toList()
            }
        }.getOrDefault(emptyList())
        // Sorted by path text so the plan does not depend on the order the filesystem returns
        // entries in.
        return walked.sortedBy { it.toString() }
    }

    /**
     * True when a folder between [root] and [file] has a name starting with a
     * dot. [root] itself is exempt.
     */
    private fun isHiddenBelow(file: Path, root: Path): Boolean {
        var at = file.parent
        // The walk up stops at the root or on leaving it. For root /in, /in/.tmp/a.fits is hidden
        // and /in/a/b.fits is not.
        while (at != null && at != root && at.startsWith(root)) {
            // A path with no file name counts as not hidden.
            if (at.fileName?.toString().orEmpty().startsWith(".")) return true
            at = at.parent
        }
        return false
    }

    private fun isImageFile(p: Path): Boolean =
        Files.isRegularFile(p) && p.extension.lowercase() in ImageFormats.extensions()

    /**
     * Records are appended only AFTER the move lands; a frame whose move fails
     * is not counted as rejected.
     *
     * Each Move carries the verdict computed at planning time: the filesystem
     * is not re-inspected here.
     */
    fun commit(
        result: Plan.Commit,
        at: Instant,
        options: CommitOptions,
    ): CommitResult {
        val accepted = mutableListOf<Path>()
        val rejected = mutableListOf<Path>()
        val failures = mutableListOf<String>()
        val stamp = BlinkLog.stampFor(at)

        // The night folders of all planned filings are prepared once; a frame
        // whose folder is held back stays in the Inbox.
        val preparation = NightFiler.groupByFolder(result.all.mapNotNull { it.filing })
        for (hold in preparation.values) {
            if (hold is NightFiler.ListingResult.Unlisted) failures.add(hold.reason)
        }

        for (move in result.all) {
            // Only moves with a filing can be held back; a move without one is always attempted.
            val hold = move.filing?.folder?.let { preparation[it] as? NightFiler.ListingResult.Refused }
            if (hold != null) {
                failures.add("${move.source.fileName}: left in the Inbox — ${hold.reason}")
                continue
            }
            val placed = try {
                FileMover.move(move.source, move.destination, options)
            } catch (e: Exception) {
                // Falls back to the exception's class name when it carries no message
                failures.add("${move.source.fileName}: could not be moved out of the Inbox (" +
                    "${e.message ?: e::class.simpleName}" + ") — it was left where it is")
                continue
            }
            when (move.verdict) {
                Verdict.ACCEPTED -> accepted.add(placed)
                Verdict.REJECTED -> {
                    rejected.add(placed)
                    // The record is written beside the file where it actually landed, which for a
                    // rejected frame is its ignored folder.
                    val nightFolder = placed.parent
                    if (nightFolder == null) {
                        failures.add(
                            "${placed.fileName}: rejected, but its folder could not be named, so no " +
                                "blink record was written",
                        )
                        continue
                    }
                    // A non-null result is a failure message; the record is written only after the
                    // move has succeeded.
                    BlinkLog.appendRejection(nightFolder, BlinkRejection(placed.fileName.toString(), stamp))
                        ?.let(failures::add)
                }
            }
        }
        return CommitResult(accepted, rejected, result.notShown.size, failures)
    }

    /**
     * Runs [commit] through the caller-supplied [onIoDispatcher], so the moves
     * can run off the calling thread; the completed [CommitResult] is returned.
     */
    suspend fun commitWith(
        result: Plan.Commit,
        at: Instant = Instant.now(),
        options: CommitOptions = CommitOptions(),
        onIoDispatcher: suspend (suspend () -> CommitResult) -> CommitResult,
    ): CommitResult {
        // Wrapped in a block so commit starts only when the dispatcher invokes it, on whatever
        // thread that is.
        val block: suspend () -> CommitResult = {
            commit(result, at, options)
        }
        return onIoDispatcher(block)
    }

    /**
     * The summary as lines: one per group with its destination folders, the
     * not-shown count when there is one, and a closing line. Both groups are
     * always present, even when empty.
     */
    fun summaryLines(result: Plan.Commit, lightsRoot: Path): List<String> {
        val total = result.accepted.size + result.rejected.size
        val summary = mutableListOf(
            describeGroup(result.accepted, "accepted", lightsRoot),
            describeGroup(result.rejected, "rejected", lightsRoot),
        )
        if (result.notShown.isNotEmpty()) {
            val count = result.notShown.size
            val next = if (count == 1) "it" else "them"
            summary.add(
                "$count not shown in this blink  →  left in Inbox\\ — blink again to " +
                    "look at $next, or the next Organize moves $next to Originals\\ unblinked",
            )
        }
        // The total counts planned moves only; files left in Inbox\ are not included.
        summary.add("Moves $total ${if (total == 1) "file" else "files"} inside the project, then rescans. Nothing is deleted.")
        return summary
    }

    /**
     * [summaryLines] as one string, the last line set apart by a blank line.
     */
    fun summary(result: Plan.Commit, lightsRoot: Path): String {
        val lines = summaryLines(result, lightsRoot)
        // summaryLines always returns at least three lines, so the closing line always exists.
        return lines.dropLast(1).joinToString("\n") + "\n\n${lines.last()}"
    }

    private fun describeGroup(moves: List<Move>, label: String, lightsRoot: Path): String {
        if (moves.isEmpty()) return "0 $label"
        val folders = LinkedHashMap<String, Int>()
        for (m in moves) {
            val display = displayFolder(m.destination, lightsRoot)
            // Insertion order is kept; since the moves are sorted by destination, folders appear
            // in path order.
            folders[display] = (folders[display] ?: 0) + 1
        }
        // One folder gives "3 accepted  →  M31\"; several give "3 accepted  →  M31\  ×2   ·   M33\
        // ×1".
        return if (folders.size == 1) {
            "${moves.size} $label  →  ${folders.keys.first()}"
        } else {
            "${moves.size} $label  →  ${folders.entries.joinToString("   ·   ") { "${it.key}  ×${it.value}" }}"
        }
    }

    /**
     * Display path of [destination]'s folder: folders under [lightsRoot]
     * compress to an explicit ".\" or a \-joined relative path (backslash on
     * every platform — this is user-facing text); a folder outside the root
     * keeps its location as given, terminated by a backslash. A destination
     * without a parent is shown as it is.
     */
    private fun displayFolder(destination: Path, lightsRoot: Path): String {
        val folder = destination.parent ?: return destination.toString()
        // Both sides are made absolute and normalized so a relative root or ".." segments still
        // compare correctly.
        val base = lightsRoot.toAbsolutePath().normalize()
        val abs = folder.toAbsolutePath().normalize()
        if (!abs.startsWith(base)) return "$folder\\"
        val relative = base.relativize(abs)
        // Zero names means the folder is the lights root itself.
        if (relative.nameCount == 0) return ".\\"
        return (0 until relative.nameCount)
            .joinToString("\\") { relative.getName(it).toString() } + "\\"
    }

    data class CommitResult(
        val accepted: List<Path>,
        val rejected: List<Path>,
        /** Size of [Plan.Commit.notShown]. */
        val notShown: Int,
        /** Non-empty means something did NOT happen. */
        val failures: List<String>,
    )
}
