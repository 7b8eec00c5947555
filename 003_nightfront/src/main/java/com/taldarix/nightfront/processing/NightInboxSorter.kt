package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Executes a [DestinationResolver.Plan]: moves light frames from the import inbox into
 * per-session folders, copies masters into calibration folders, and removes the
 * inbox's stale working flats. A single file failing never stops the rest of the run.
 */
object NightInboxSorter {

    data class Report(
        val sessions: Int,
        val moved: Int,
        val copied: Int,
        val rejectedMoved: Int,
        val staleRemoved: Int,
        val removedDirs: Int,
        val skipped: List<String>,
        val notes: List<String>,
        /** Reasons reported for nights whose listing came back unlisted. */
        val nightWarnings: List<String>,
        /**
         * Number of lights put back into their night's folder. Each of them is
         * also counted in [moved] or [rejectedMoved].
         */
        val putBack: Int,
    ) {
        fun summarize(label: String) = buildString {
            append("$label: $sessions session(s) — moved $moved light(s), copied $copied master(s)")
            if (putBack > 0) append(", put back $putBack light(s) into their night")
            if (rejectedMoved > 0) append(", gathered $rejectedMoved rejected light(s)")
            if (staleRemoved > 0) append(", removed $staleRemoved stale flat copy(ies)")
            if (removedDirs > 0) append(", removed $removedDirs emptied folder(s)")
            // Only the first skipped entry is spelled out, next to the total.
            if (skipped.isNotEmpty()) append("; skipped ${skipped.size}: ${skipped.first()}")
            if (notes.isNotEmpty()) append("; ${notes.joinToString("; ")}")
            if (nightWarnings.isNotEmpty()) append("; ${nightWarnings.joinToString("; ")}")
        }
    }

    fun apply(plan: DestinationResolver.Plan, inbox: Path, options: CommitOptions): Report {
        val skipped = mutableListOf<String>()
        var moved = 0
        var rejectedMoved = 0
        // These are kept apart because each put-back light is also counted in moved or
        // rejectedMoved.
        var putBackMoves = 0
        var copied = 0
        var staleRemoved = 0
        var removedDirs = 0

        // Listing state of every night the filed lights land in, for the lights
        // still present in the inbox.
        val nightMark = NightFiler.groupByFolder(
            plan.moves.mapNotNull { move -> move.filing?.takeIf { Files.exists(move.from) } },
        )
        // These are reasons only. Unlisted nights do not stop their lights from moving.
        val nightWarnings = nightMark.values
            .filterIsInstance<NightFiler.ListingResult.Unlisted>()
            .map { it.reason }

        // Marks each night folder once with the repairable lights that belong to it, rejected
        // ones included.
        val placements = (plan.moves + plan.rejectedMoves)
            .mapNotNull { move -> move.repair?.takeIf { Files.exists(move.from) } }
            .groupBy { it.folder }
            .mapValues { (folder, repairs) -> NightFiler.markRepaired(folder, repairs.map { it.dateObsMillis }) }

        /**
         * Carries out [moves] and returns how many of them landed. A repairable
         * light goes back into its night's folder only when that night's mark
         * still lists it; a filed light stays in the inbox when its night's
         * listing was refused; anything else is a plain move that never
         * overwrites an existing file. Every failure is reported and skipped.
         */
        fun applyMoves(moves: List<DestinationResolver.Move>): Int {
            var count = 0
            for (move in moves) {
                val repair = move.repair
                if (repair != null) {
                    val label = NightFiler.folderLabel(repair.folder)
                    try {
                        if (!Files.exists(move.from)) {
                            skipped.add("${move.from.fileName}: already moved (gone since the plan was computed)")
                            continue
                        }
                        // Every branch of this when ends in continue, so a repairable light never
                        // falls through to the filing or plain-move branches below.
                        when (val result = placements[repair.folder]) {
                            is NightFiler.MarkResult.Refused -> {
                                skipped.add("${move.from.fileName}: not put back into $label — ${result.reason}")
                                continue
                            }
                            is NightFiler.MarkResult.Marked -> {
                                // Only timestamps returned by the mark may be put back, so a light
                                // the night no longer lists stays in the inbox.
                                if (repair.dateObsMillis !in result.dateObsMillis) {
                                    skipped.add(
                                        "${move.from.fileName}: not put back — $label no longer lists it, " +
                                            "or it was put back once already",
                                    )
                                    continue
                                }
                                FileMover.move(move.from, move.to, options)
                                count++
                                putBackMoves++
                                continue
                            }
                            // No mark was made for this folder because the light was absent when
                            // the marks were built. It is left alone without a report entry.
                            null -> continue
                        }
                    } catch (e: Exception) {
                        skipped.add(
                            "${move.from.fileName}: could not be put back into $label " +
                                "(${e.message ?: e::class.simpleName}) — it stays where it is and is not tried again; " +
                                "move it into $label by hand",
                        )
                        continue
                    }
                }
                val filing = move.filing
                if (filing != null) {
                    try {
                        if (!Files.exists(move.from)) {
                            skipped.add("${move.from.fileName}: already moved (gone since the plan was computed)")
                            continue
                        }
                        val result = nightMark[filing.folder]
                        // Only a refused listing holds the light back. Unlisted or missing results
                        // still move it, and Unlisted reasons surface through nightWarnings.
                        if (result is NightFiler.ListingResult.Refused) {
                            // Leave it in the inbox, with the reason in the report.
                            skipped.add("${move.from.fileName}: left in the inbox — ${result.reason}")
                            continue
                        }
                        FileMover.move(move.from, move.to, options)
                        count++
                        continue
                    } catch (e: Exception) {
                        skipped.add("${move.from.fileName}: ${e.message ?: e::class.simpleName}")
                        continue
                    }
                }
                try {
                    if (!Files.exists(move.from)) {
                        skipped.add("${move.from.fileName}: already moved (gone since the plan was computed)")
                        continue
                    }
                    if (Files.exists(move.to)) {
                        skipped.add("${move.to.fileName} already exists in ${move.to.parent?.fileName}")
                        continue
                    }
                    Files.createDirectories(move.to.parent)
                    // With no copy options Files.move throws if the target appeared after the
                    // check above, so the catch reports it instead of overwriting.
                    Files.move(move.from, move.to)
                    count++
                } catch (e: Exception) {
                    skipped.add("${move.from.fileName}: ${e.message ?: e::class.simpleName}")
                }
            }
            return count
        }

        // Copies that failed in this run; their sources must not be erased below.
        val failedMembers = mutableListOf<DestinationResolver.Copy>()

        // 0. Lights the plan leaves in the inbox are reported with their reason.
        for ((from, reason) in plan.leftInInbox) {
            // A light that has already disappeared is not reported.
            if (Files.exists(from)) {
                skipped.add("${from.fileName}: left in the inbox — $reason")
            }
        }

        // 1. Lights. A single file failing is reported and we move on.
        moved += applyMoves(plan.moves)

        // 1b. Rejected lights, under the same rules.
        rejectedMoved += applyMoves(plan.rejectedMoves)

        // 2. Folders the plan emptied are removed when nothing is left in them.
        for (dir in plan.cleanupDirs) {
            runCatching {
                // Closing the listing with use releases the directory handle before the delete.
                // findFirst avoids reading the whole folder.
                if (Files.isDirectory(dir) && Files.list(dir).use { it.findFirst().isEmpty }) {
                    Files.delete(dir)
                    removedDirs++
                }
            }
        }

        // 2b. Calibration masters: copied into each destination, sources untouched.
        for (copy in plan.copies) {
            try {
                if (!Files.exists(copy.from)) {
                    skipped.add("${copy.from.fileName}: source missing")
                    // A missing source counts as failed, so the folder or file holding it is kept
                    // by keptReason below.
                    failedMembers.add(copy)
                    continue
                }
                // A size that cannot be read counts as a mismatch, and the copy is redone over the
                // existing file.
                val alreadyThere = Files.exists(copy.to) && runCatching {
                    Files.size(copy.to) == Files.size(copy.from)
                }.getOrDefault(false)
                if (alreadyThere) {
                    // A complete copy of the same size is already in place.
                    continue
                }
                Files.createDirectories(copy.to.parent)
                Files.copy(copy.from, copy.to, StandardCopyOption.REPLACE_EXISTING)
                copied++
            } catch (e: Exception) {
                skipped.add("${copy.from.fileName}: ${e.message ?: e::class.simpleName}")
                failedMembers.add(copy)
            }
        }

        // 2c. Obsolete flat folders are removed with everything left in them,
        //     unless they still hold the only copy of a file that failed to copy.
        for (dir in plan.obsoleteFlatFolders) {
            // The copies above run before any deletion, so failedMembers is complete when each
            // folder is checked.
            val kept = keptReason(failedMembers, dir)
            if (kept != null) {
                skipped.add("${dir.fileName} kept: $kept")
                continue
            }
            runCatching {
                if (Files.isDirectory(dir)) {
                    Files.walk(dir).use { walk ->
                        walk.sorted(compareByDescending { it }).forEach(::deleteFile)
                    }
                    removedDirs++
                }
            }.onFailure { skipped.add("${dir.fileName}: ${it.message ?: it::class.simpleName}") }
        }

        // 3. Stale working flats left in the import root.
        for (file in plan.obsoleteFlatFiles) {
            val kept = keptReason(failedMembers, file)
            if (kept != null) {
                skipped.add("${file.fileName} kept: $kept")
                continue
            }
            runCatching {
                // deleteIfExists returns false for a file already gone, which is then not counted.
                if (Files.deleteIfExists(file)) staleRemoved++
            }.onFailure { skipped.add("${file.fileName}: ${it.message ?: it::class.simpleName}") }
        }

        // 3b. Superseded copies, under the same keep rule.
        for (superseded in plan.supersededCopies) {
            val kept = keptReason(failedMembers, superseded)
            if (kept != null) {
                skipped.add("${superseded.fileName} kept: $kept")
                continue
            }
            runCatching {
                if (Files.deleteIfExists(superseded)) staleRemoved++
            }.onFailure { skipped.add("${superseded.fileName}: ${it.message ?: it::class.simpleName}") }
        }

        // 4. Empty directories left anywhere in the inbox by the moves above.
        if (Files.isDirectory(inbox)) {
            // The inbox itself is never removed. Descending order lets a parent become empty once
            // its nested empty folders are gone.
            runCatching {
                Files.walk(inbox).use { walk ->
                    walk.sorted(compareByDescending { it })
                        .filter { isOtherDirectory(inbox, it) }
                        .forEach { dir -> if (removeEmptyDir(dir)) removedDirs++ }
                }
            }
        }

        // Sessions with no lights are not counted.
        return Report(
            sessions = plan.sessions.count { it.lights.isNotEmpty() },
            moved = moved,
            copied = copied,
            rejectedMoved = rejectedMoved,
            staleRemoved = staleRemoved,
            removedDirs = removedDirs,
            skipped = skipped,
            notes = plan.notes,
            nightWarnings = nightWarnings,
            putBack = putBackMoves,
        )
    }

    /**
     * Why [path] must be kept, or null when it is safe to erase: it contains the
     * source of a failed copy, or it holds the only remaining copy of a file whose
     * copy did not arrive.
     */
    private fun keptReason(failedCopies: List<DestinationResolver.Copy>, path: Path): String? {
        val target = path.toAbsolutePath().normalize()
        for (copy in failedCopies) {
            // Path.startsWith compares whole name elements, so "/a/bc" does not count as inside
            // "/a/b". Both sides are normalized first so that relative paths and ".." segments
            // still match.
            if (copy.from.toAbsolutePath().normalize().startsWith(target)) {
                return "${copy.from.fileName} could not be copied out of it"
            }
            val name = copy.to.fileName
            // This applies only when neither the source nor the destination exists. The file named
            // like the destination, either the target itself or an entry inside the target folder,
            // is then the last one left.
            if (!Files.exists(copy.to) && !Files.exists(copy.from) && name != null &&
                (target.fileName == name || Files.isDirectory(target) && Files.exists(target.resolve(name)))
            ) {
                val destination = copy.to.parent?.fileName ?: "the destination"
                return "its $name is the only live copy while $destination did not receive one"
            }
        }
        return null
    }

    private fun deleteFile(path: Path) {
        Files.delete(path)
    }

    private fun isOtherDirectory(inbox: Path, dir: Path): Boolean {
        return dir != inbox && Files.isDirectory(dir)
    }

    /** Deletes [dir] when it is empty; true when it was deleted. */
    private fun removeEmptyDir(dir: Path): Boolean {
        return runCatching {
            // Any failure, including the folder having vanished, counts as not deleted.
            if (Files.list(dir).use { it.findFirst().isEmpty }) {
                Files.delete(dir)
                true
            } else {
                false
            }
        }.getOrDefault(false)
    }
}
