package com.taldarix.nightfront.skymap

import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException

/** Archives full-resolution originals into the [gallery]. */
class OriginalArchiver(
    private val gallery: Gallery,
    private val executor: ExecutorService,
    /** Optional diagnostics sink — defaults to stderr. */
    private val onMessage: (String) -> Unit = { System.err.println(it) },
    /** Called when the archive set or the drain's progress changed. */
    private val onChanged: () -> Unit = {},
) {

    /** Outcome of one archive attempt — see [archiveOriginal]. */
    sealed interface ArchiveResult {
        /** A new original was copied in and recorded. */
        data object Archived : ArchiveResult
        /** The entry already carried its archived original. */
        data object AlreadyArchived : ArchiveResult
        /** The entry is gone or has no original link — nothing to do. */
        data object NotWanted : ArchiveResult
        /** The entry's local file is absent or its path does not parse. */
        data object Unreachable : ArchiveResult
        /** The copied file no longer hashes to the hash recorded at posting time. */
        data object Changed : ArchiveResult
        /** The gallery could not be written to. */
        data class Failed(val reason: String) : ArchiveResult
    }

    @Volatile
    private var running = false

    /** Bulk archive drain's remaining depth — see [start]. Reset when the drain finishes. */
    @Volatile
    var pending: Int = 0
        private set

    /** Optional hook fired between verifying the copy and moving it into place. */
    private var onBeforeMove: (() -> Unit)? = null

    /** Queue the archive of one posted entry; returns a handle that completes on the task thread. */
    fun scheduleEntry(projectId: String): Future<*>? =
        if (gallery.isArchiveEnabled()) submitArchive(projectId) else null

    /**
     * Submit one entry's archive onto the task thread. Null when the executor rejects the task.
     * Only an [ArchiveResult.Archived] outcome fires [onChanged]; a [ArchiveResult.Failed]
     * outcome is reported through [onMessage].
     */
    fun submitArchive(projectId: String): Future<*>? =
        try {
            // Null means the task was never queued, so no outcome is recorded and onChanged does
            // not fire.
            executor.submit { archiveTask(projectId) }
        } catch (_: RejectedExecutionException) {
            null
        }

    /** Submit one entry's archive-copy deletion onto the task thread. */
    fun submitDelete(projectId: String): Future<*>? =
        try {
            executor.submit { deleteTask(projectId) }
        } catch (_: RejectedExecutionException) {
            null
        }

    /** Submit the temp-copy sweep onto the task thread. */
    fun submitTempSweep(): Future<*>? =
        try {
            executor.submit { sweepTempTask() }
        } catch (_: RejectedExecutionException) {
            null
        }

    /** Submit the orphan sweep onto the task thread. */
    fun submitOrphanSweep(): Future<*>? =
        try {
            executor.submit { sweepOrphanTask() }
        } catch (_: RejectedExecutionException) {
            null
        }

    /** Archivable entry ids: entries linked as [LinkKind.MAE] without an archived copy yet. */
    fun listArchivable(): List<String> =
        gallery.entries()
            .filter { entry ->
                entry.originalLink?.let { Gallery.classify(it) } == LinkKind.MAE
            }
            .filter { entry -> !(entry.archivedOriginal != null && gallery.files().archivedFile(entry) != null) }
            .map { it.id }

    /**
     * Start a one-at-a-time drain of every archivable original on the task thread. Returns the
     * single drain handle (completes when the drain's first step finishes), or null if the drain
     * is already running or the executor rejected it.
     *
     * [onChanged] fires whenever [pending], the drain's remaining depth, changes.
     */
    fun start(): Future<*>? {
        // The check and set share one lock so two concurrent calls cannot both submit a drain; a
        // rejected submit must clear the flag again, which finish does.
        synchronized(this) {
            if (running) return null
            running = true
        }
        return try {
            // The handle covers only the listing step; later steps are separate submissions.
            executor.submit { archiveAllTask() }
        } catch (_: RejectedExecutionException) {
            finish()
            null
        }
    }

    /** Take the next id off [queue] and submit its handler; runs on the task thread. */
    private fun processNext(queue: ArrayDeque<String>) {
        // An empty queue ends the drain, including the case where nothing was archivable, so
        // running is always cleared and pending returns to 0.
        val next = queue.removeFirstOrNull()
        if (next == null) {
            finish()
            return
        }
        try {
            // Each step submits the next instead of looping, so only one archive runs at a time.
            // If the executor rejects a step, the remaining ids are dropped and the drain
            // finishes.
            executor.submit { archiveNextTask(next, queue) }
        } catch (_: RejectedExecutionException) {
            finish()
        }
    }

    /** Drain complete: clear the running flag, reset [pending]. */
    private fun finish() {
        synchronized(this) {
            running = false
        }
        setPending(0)
    }

    private fun setPending(value: Int) {
        // An unchanged value fires no notification, so finish after the last step does not notify
        // twice. A throwing listener is swallowed so processNext still runs.
        if (pending == value) return
        pending = value
        runCatching { onChanged() }
    }

    /** Apply outcome side effects (logging, change notification). */
    private fun recordOutcome(projectId: String, outcome: ArchiveResult) {
        when (outcome) {
            is ArchiveResult.Failed ->
                onMessage("[sky-gallery] the original of $projectId was not archived: ${outcome.reason}")
            // Only a newly recorded copy changes the archive set.
            ArchiveResult.Archived -> runCatching { onChanged() }
            else -> {}
        }
    }

    /**
     * Copy [projectId]'s full-resolution original into the gallery and record it on the entry.
     *
     * The copy streams through SHA-256 once, lands at a unique `.tmp-` sibling, is checked
     * against the hash recorded when the entry was posted, and only then moves into place.
     * The moved file is read back and must hash as written.
     */
    fun archiveOriginal(projectId: String): ArchiveResult {
        val entry = gallery.entry(projectId) ?: return ArchiveResult.NotWanted
        val previous = entry.archivedOriginal
        if (
            previous != null &&
            gallery.files().archivedFile(entry) != null
        ) {
            // A recorded copy whose file is missing falls through and is copied again.
            return ArchiveResult.AlreadyArchived
        }
        val link = entry.originalLink ?: return ArchiveResult.NotWanted
        // Path.of throws InvalidPathException, not IOException, so an unparseable path is mapped
        // here rather than reaching the outer catch.
        val source = runCatching { Path.of(link.path) }.getOrNull()
            ?: return ArchiveResult.Unreachable
        if (!Files.isRegularFile(source)) return ArchiveResult.Unreachable

        val target = gallery.files()
            .archiveTarget(projectId, GalleryFiles.archiveFileName(source.fileName.toString()))
            ?: return ArchiveResult.Failed("$projectId is not a gallery id")
        // True only when this call placed the file, so the NOT_WANTED branch undoes only its own
        // copy.
        var movedNow = false
        return try {
            // The file at the target is the entry's recorded copy: it is replaced by a fresh copy.
            val canInheritExisting =
                previous != null && Files.isRegularFile(target) && target == gallery.files().archivePath(entry)
            // Copy only when the target is absent or holds the entry's own recorded copy. Any
            // other file already at the target is kept and only verified below, with digest left
            // null.
            val digest: String? = if (canInheritExisting || !Files.isRegularFile(target)) {
                Files.createDirectories(target.parent)
                // The UUID keeps concurrent copies from sharing a temp name. A sibling keeps the
                // move within one directory.
                val temp = target.resolveSibling(
                    "${target.fileName}.tmp-${UUID.randomUUID()}",
                )
                val digest = try {
                    val digest = copyWithDigest(source, temp)
                    // The comparison runs on the fresh temp copy, not the live source.
                    if (FileHashes.hashOf(temp) != link.hash) {
                        // Returning here still runs the finally below, so the temp copy is
                        // removed.
                        return ArchiveResult.Changed
                    }
                    onBeforeMove?.invoke()
                    try {
                        // Files.move without REPLACE_EXISTING throws if the target exists, so the
                        // recorded copy is removed first.
                        if (canInheritExisting) Files.deleteIfExists(target)
                        Files.move(temp, target)
                        movedNow = true
                    } catch (_: FileAlreadyExistsException) {
                        // Another copy landed first; it is checked below like any existing file.
                    }
                    if (movedNow) {
                        // The moved copy must read back the bytes that were hashed while copying.
                        val recorded = GalleryFiles.hashFile(target)
                        if (recorded != digest) {
                            quietDelete(target)
                            return ArchiveResult.Failed(
                                "the copy in the gallery does not read back as written",
                            )
                        }
                    }
                    // Null when another copy won the move, so the digest is recomputed from the
                    // file actually at the target.
                    if (movedNow) digest else null
                } finally {
                    // Never leave a dangling temp copy behind.
                    quietDelete(temp)
                }
                digest
            } else {
                null
            }
            // Whatever sits at the target now must be the posted original.
            if (FileHashes.hashOf(target) != link.hash) {
                return ArchiveResult.Failed(
                    "${target.fileName} in the gallery is not this entry's posted original",
                )
            }
            // Reuses the copy's digest when this call wrote the file, avoiding a second full read.
            val copiedDigest = digest ?: GalleryFiles.hashFile(target)
            val archived = ArchivedOriginal(
                locator = "originals/${target.fileName}",
                hash = copiedDigest,
                bytes = Files.size(target),
            )
            when (
                val outcome = gallery.recordArchivedOriginal(
                    projectId = projectId,
                    archived = archived,
                    expectedOriginalHash = link.hash,
                    previousArchived = previous,
                )
            ) {
                is Failure.Failed -> ArchiveResult.Failed(outcome.message)
                is Failure.Fallback -> when (outcome.value) {
                    Gallery.RecordOutcome.RECORDED -> ArchiveResult.Archived
                    Gallery.RecordOutcome.ALREADY_RECORDED -> ArchiveResult.AlreadyArchived
                    Gallery.RecordOutcome.NOT_WANTED -> {
                        // An entry removed while copying: drop its archived copy unless the id is
                        // still wanted; otherwise only undo a copy this call moved in.
                        if (gallery.entry(projectId) == null && !gallery.isArchiveWanted(projectId)) {
                            gallery.files().deleteArchive(projectId)
                        } else if (movedNow) {
                            quietDelete(target)
                        }
                        ArchiveResult.NotWanted
                    }
                }
            }
        } catch (e: IOException) {
            // Produces text such as "NoSuchFileException: <message>", or only the class name when
            // the message is null. Non-IO exceptions propagate to the task.
            ArchiveResult.Failed("${e::class.simpleName}${e.message?.let { ": $it" } ?: ""}")
        }
    }

    private fun copyWithDigest(source: Path, target: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // use closes both streams. The digest covers exactly the bytes read while copying, which
        // are the bytes written to the temp file.
        DigestInputStream(Files.newInputStream(source), digest).use { input ->
            Files.newOutputStream(target).use { output -> input.copyTo(output, 65536) }
        }
        return GalleryFiles.hex(digest.digest())
    }

    private fun quietDelete(path: Path) {
        runCatching { Files.deleteIfExists(path) }
    }

    private fun archiveTask(projectId: String) =
        recordOutcome(projectId, archiveOriginal(projectId))

    private fun deleteTask(projectId: String) {
        // The id still wants its archived copy: keep it.
        if (gallery.isArchiveWanted(projectId)) return
        // onChanged fires after a failed deletion too, but not when the copy is kept.
        if (!gallery.files().deleteArchive(projectId)) {
            onMessage("[sky-gallery] the archived original of $projectId could not be deleted")
        }
        runCatching { onChanged() }
    }

    private fun sweepTempTask() {
        val removed = gallery.files().sweepTemporaries()
        if (removed.isNotEmpty()) {
            onMessage("[sky-gallery] swept ${removed.size} unfinished original copy file(s) from the gallery")
        }
    }

    private fun sweepOrphanTask() {
        val removed = gallery.files().sweepOrphans()
        if (removed.isNotEmpty()) {
            onMessage("[sky-gallery] swept ${removed.size} archived original file(s) whose entry is gone from the gallery")
        }
        runCatching { onChanged() }
    }

    private fun archiveAllTask() {
        // Any Throwable is caught so the drain still reaches finish.
        val queue = try {
            ArrayDeque(listArchivable())
        } catch (t: Throwable) {
            // A failed listing must still finish the drain and free the running flag.
            onMessage("[sky-gallery] the originals to archive could not be listed: $t")
            ArrayDeque()
        }
        setPending(queue.size)
        processNext(queue)
    }

    /**
     * Archive one id, then pop the next id and submit ITS handler from within this task — the
     * chain keeps the whole drain on the task thread, one original at a time.
     */
    private fun archiveNextTask(projectId: String, queue: ArrayDeque<String>) {
        try {
            recordOutcome(projectId, archiveOriginal(projectId))
        } finally {
            // The decrement runs in finally, so a throwing archive still lowers pending and
            // advances the chain. With 3 queued ids, pending goes 3, 2, 1, 0; the floor keeps a
            // late step from going below 0.
            setPending((pending - 1).coerceAtLeast(0))
            processNext(queue)
        }
    }
}
