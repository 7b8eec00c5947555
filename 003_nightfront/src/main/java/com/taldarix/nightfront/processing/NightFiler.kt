/*
 * Works out which night folder each timed frame belongs to and keeps a JSON night record in each
 * such folder. A frame inside one of the host's visit windows goes to the folder that already
 * lists that reservation, or else to the window's start night. Any other frame goes to its local
 * date in the zone. filing turns a decision into a Filing, groupByFolder batches Filings per
 * folder, and fileNight creates or extends that folder's record. fileNight and markRepaired both
 * hold the private LOCK, so they never run together within this object; record updates merge new
 * values into the stored JSON object and keep keys this code does not read.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.EpochParser
import com.taldarix.nightfront.app.ReservationConfig
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Files frames into night folders: frames inside a visit window go to that
 * visit's night, others to their local observing date.
 */
object NightFiler {

    /**
     * A visit reservation turned into instants; night is the local date of the start, so a visit
     * that crosses midnight is filed whole under the date it began.
     */
    data class VisitWindow(
        val reservationId: String?,
        val hostTargetId: String,
        val start: Instant,
        val end: Instant,
        val night: String,
        val reservation: ReservationConfig,
    ) {
        /**
         * Both ends are inclusive: an instant equal to start or end is covered.
         */
        fun covers(instant: Instant): Boolean =
            !instant.isBefore(start) && !instant.isAfter(end)
    }

    /**
     * Drops non-visit reservations and those missing a host, an epoch or a local date. Windows are
     * sorted by start and then reservationId, with null ids sorting as empty and so first, which
     * makes decide's firstOrNull pick the earliest-starting window when windows overlap.
     */
    fun visitWindows(reservations: List<ReservationConfig>?, zone: ZoneId): List<VisitWindow> =
        reservations.orEmpty()
            .mapNotNull { reservation ->
                if (reservation.type != "visit") return@mapNotNull null
                val hostId = reservation.hostTargetId ?: return@mapNotNull null
                val start = EpochParser.parse(reservation.startEpoch) ?: return@mapNotNull null
                val end = EpochParser.parse(reservation.endEpoch) ?: return@mapNotNull null
                // Only end before start is dropped; end equal to start keeps a window that covers
                // exactly one second.
                if (end < start) return@mapNotNull null
                val startInstant = Instant.ofEpochSecond(start)
                val night = NightDates.localDate(startInstant, zone)?.toString() ?: return@mapNotNull null
                VisitWindow(
                    reservationId = reservation.reservationId,
                    hostTargetId = hostId,
                    start = startInstant,
                    end = Instant.ofEpochSecond(end),
                    night = night,
                    reservation = reservation,
                )
            }
            .sortedWith(compareBy({ it.start }, { it.reservationId.orEmpty() }))

    /**
     * Windows are not filtered by the constructor; create keeps only windows whose hostTargetId
     * equals the context's host.
     */
    data class Context(
        val hostTargetId: String,
        val windows: List<VisitWindow>,
        val zone: ZoneId,
    ) {
        companion object {
            fun create(
                hostTargetId: String,
                reservations: List<ReservationConfig>?,
                zone: ZoneId,
            ): Context =
                Context(
                    hostTargetId = hostTargetId,
                    windows = visitWindows(reservations, zone).filter { it.hostTargetId == hostTargetId },
                    zone = zone,
                )
        }
    }

    /**
     * night is the folder name to use; window is null when the frame fell back to its local date.
     */
    data class Decision(
        val night: String,
        val window: VisitWindow?,
    )

    /**
     * One frame's destination; dateObsMillis is the frame instant in epoch milliseconds, used for
     * sorting and in the record.
     */
    data class Filing(
        val folder: Path,
        val hostTargetId: String,
        val zoneOffset: String?,
        val reservation: ReservationConfig?,
        val dateObsMillis: Long,
    ) {
        val folderName: String get() = folder.fileName.toString()
    }

    /**
     * Returns null when the instant is null or has no local date. For a covering window with a
     * reservationId, listed folders are scanned in sorted name order, and the first readable one
     * with a valid night name whose record already lists that id wins over window.night, so later
     * frames of a visit follow wherever the visit was first filed.
     */
    fun decide(
        dateObsInstant: Instant?,
        context: Context,
        listedFolders: Map<String, FolderReadResult>,
    ): Decision? {
        val instant = dateObsInstant ?: return null
        context.windows.firstOrNull { it.covers(instant) }?.let { window ->
            val reservationId = window.reservationId
            val existingFolder = if (reservationId == null) null else listedFolders.keys
                .sorted()
                .firstOrNull { folder ->
                    val result = listedFolders.getValue(folder)
                    result is FolderReadResult.Readable &&
                        result.nightName(folder) != null &&
                        result.record.reservationIds.contains(reservationId)
                }
            return Decision(existingFolder ?: window.night, window)
        }
        // Reached when no window covers the instant.
        return NightDates.localDate(instant, context.zone)?.toString()?.let { Decision(it, null) }
    }

    fun filing(
        library: Path,
        dateObsInstant: Instant?,
        context: Context,
        listedFolders: Map<String, FolderReadResult>,
    ): Filing? {
        val instant = dateObsInstant ?: return null
        val decision = decide(instant, context, listedFolders) ?: return null
        // Visit frames take the offset at the window start, so every frame of one visit gets the
        // same offset even across a daylight-saving change; a failure yields a null offset rather
        // than an error.
        val offset = runCatching {
            context.zone.rules.getOffset(decision.window?.start ?: instant).id
        }.getOrNull()
        return Filing(
            folder = library.resolve(decision.night),
            hostTargetId = context.hostTargetId,
            zoneOffset = offset,
            reservation = decision.window?.reservation,
            dateObsMillis = instant.toEpochMilli(),
        )
    }

    /**
     * Filings sharing a folder path go to a single fileNight call; the result maps each folder to
     * its outcome.
     */
    fun groupByFolder(filings: Collection<Filing>): Map<Path, ListingResult> =
        filings.groupBy(Filing::folder).mapValues { (folder, group) -> fileNight(folder, group) }

    private sealed interface WriteResult {
        data object Created : WriteResult
        data object AlreadyThere : WriteResult
        data class Failed(val error: String) : WriteResult
    }

    /**
     * Listed means the record exists and holds the group; Unlisted means an existing record was
     * left unchanged or could not be updated; Refused means the folder could not be used or no
     * record could be written.
     */
    sealed interface ListingResult {
        data object Listed : ListingResult
        data class Refused(val reason: String) : ListingResult
        data class Unlisted(val reason: String) : ListingResult
    }

    /**
     * The name check runs before the empty-group check, so even an empty group is refused for a
     * folder not named for a night.
     */
    fun fileNight(folder: Path, group: List<Filing>): ListingResult = synchronized(LOCK) {
        val folderName = folder.fileName?.toString().orEmpty()
        val label = folderLabel(folder)
        if (NightFolderRecord.normalizeNight(folderName) != folderName) {
            return ListingResult.Refused("$label is not named for a night")
        }
        if (group.isEmpty()) return ListingResult.Listed
        // With NOFOLLOW_LINKS a symbolic link is not a directory, so a link at this path is
        // refused the same way as a file.
        if (Files.exists(folder, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
            return ListingResult.Refused("$label is a file, not a folder")
        }
        // Tried again once when another writer created the record first.
        repeat(2) {
            // A null result means no record exists; that falls through to the visible-entry check
            // and creation below.
            when (val existing = NightFolderRecord.readRecord(folder)) {
                is FolderReadResult.Unreadable -> return ListingResult.Unlisted(
                    "$label: its night record could not be read (${existing.reason}) and was left as it is",
                )
                is FolderReadResult.Readable -> {
                    val recordedNight = existing.record.night
                    // A record naming another night means this folder holds a copy of that night's
                    // record; the sibling is named only if it is a directory with a valid record
                    // of its own.
                    if (recordedNight != folderName) {
                        val sibling = folder.resolveSibling(recordedNight)
                        val siblingLabel = if (NightFolderRecord.normalizeNight(recordedNight) == recordedNight &&
                            Files.isDirectory(sibling, LinkOption.NOFOLLOW_LINKS) &&
                            NightFolderRecord.readRecord(sibling)?.nightName(recordedNight) != null
                        ) folderLabel(sibling) else null
                        return ListingResult.Refused(
                            NightMessages.describeDuplicateNightRecord(
                                night = label,
                                kept = recordedNight,
                                nonconforming = siblingLabel,
                            ),
                        )
                    }
                    // Records above version 1 are never changed here.
                    if (existing.record.version > 1) return ListingResult.Unlisted(
                        "$label: its night record was written by a newer NightFront and was left as it is",
                    )
                    // updateRecord returns null both on success and when nothing was new.
                    return updateRecord(folder, group)?.let {
                        ListingResult.Unlisted("$label: its night record could not be updated ($it)")
                    } ?: ListingResult.Listed
                }
                null -> Unit
            }
            // A folder that already has visible entries but no night record is left alone.
            if (hasVisibleEntries(folder)) {
                return ListingResult.Refused(
                    "$label already exists with no night record: rename it, then file again",
                )
            }
            // AlreadyThere means another writer's record appeared between the read and the move;
            // the second pass reads and merges into that record.
            when (val written = writeRecord(folder, buildRecord(folderName, group))) {
                WriteResult.Created -> return ListingResult.Listed
                WriteResult.AlreadyThere -> Unit
                is WriteResult.Failed -> return ListingResult.Refused(
                    "$label: its night record could not be written (${written.error})",
                )
            }
        }
        // Reached only after both passes ended in AlreadyThere.
        return ListingResult.Refused("$label: its night record could not be written")
    }

    /**
     * Backslash-joined parent + leaf with a trailing backslash.
     */
    fun folderLabel(folder: Path): String {
        val parent = folder.parent?.fileName?.toString()
        val leaf = folder.fileName?.toString()
        return listOfNotNull(parent, leaf).joinToString("\\") + "\\"
    }

    /**
     * Adds the given timestamps that the night record lists but has not yet
     * marked as repaired to its repairedDateObsMillis.
     */
    fun markRepaired(folder: Path, dateObsMillis: Collection<Long>): MarkResult = synchronized(LOCK) {
        // Applies the same name, night and version checks as fileNight, but refuses instead of
        // creating when no record exists.
        val label = folderLabel(folder)
        val folderName = folder.fileName?.toString().orEmpty()
        val record = when (val existing = NightFolderRecord.readRecord(folder)) {
            null -> return MarkResult.Refused("$label no longer holds a night record")
            is FolderReadResult.Unreadable -> return MarkResult.Refused(
                "$label: its night record could not be read (${existing.reason})",
            )
            is FolderReadResult.Readable -> existing.record
        }
        // The sibling is never looked up here, so the message names no other folder.
        if (NightFolderRecord.normalizeNight(folderName) != folderName || record.night != folderName) {
            return MarkResult.Refused(
                NightMessages.describeDuplicateNightRecord(
                    night = label,
                    kept = record.night,
                    nonconforming = null,
                ),
            )
        }
        if (record.version > 1) return MarkResult.Refused(
            "$label: its night record was written by a newer NightFront and was left as it is",
        )
        val already = record.repairedDateObsMillis.toHashSet()
        val available = record.dateObsMillis.toHashSet()
        // Keeps caller order and drops repeats. Example: the record lists 10 and 20 with 20
        // already repaired; input 20, 10, 30, 10 gives additions of just 10.
        val additions = dateObsMillis
            .filterTo(LinkedHashSet()) { it in available && it !in already }
        // Nothing new means no write at all.
        if (additions.isEmpty()) return MarkResult.Marked(emptySet<Long>())
        val path = NightFolderRecord.resolveRecordPath(folder)
        // The raw JSON is read again so that keys the parsed record does not model survive the
        // rewrite.
        val content = runCatching {
            NightFolderRecord.json.parseToJsonElement(Files.readString(path)) as JsonObject
        }.getOrElse { read ->
            return MarkResult.Refused(
                "$label: its night record could not be read (${read.message ?: read.javaClass.simpleName})",
            )
        }
        val current = (content["repairedDateObsMillis"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.longOrNull }
            .orEmpty()
        // Raw entries that are not longs are dropped, and the merged list is written in ascending
        // order.
        val merged = (current + additions.filter { it !in current }).sorted()
        val updated = JsonObject(content + ("repairedDateObsMillis" to JsonArray(merged.map(::JsonPrimitive))))
        val failure = RigIndexStore.write(
            path,
            NightFolderRecord.json.encodeToString(JsonObject.serializer(), updated),
        )
        // Reports the additions found against the parsed record, even if the raw array already
        // held some of them.
        return if (failure == null) MarkResult.Marked(additions)
        else MarkResult.Refused("$label: its night record could not be updated ($failure)")
    }

    sealed interface MarkResult {
        data class Marked(val dateObsMillis: Set<Long>) : MarkResult
        data class Refused(val reason: String) : MarkResult
    }

    /**
     * The group is never empty here because fileNight returns before writing an empty group. The
     * earliest filing supplies the host and offset, and reservations without an id are dropped,
     * keeping the first of each id.
     */
    private fun buildRecord(night: String, group: List<Filing>): NightFolderRecord {
        val sorted = group.sortedWith(compareBy({ it.dateObsMillis }, { it.reservation?.reservationId.orEmpty() }))
        val first = sorted.first()
        val reservations = sorted
            .mapNotNull { it.reservation }
            .filter { it.reservationId != null }
            .distinctBy { it.reservationId }
        return NightFolderRecord(
            hostTargetId = first.hostTargetId,
            night = night,
            zoneOffset = first.zoneOffset,
            reservationIds = reservations.mapNotNull { it.reservationId },
            reservations = reservations,
            dateObsMillis = sorted.map { it.dateObsMillis }.distinct().sorted(),
        )
    }

    /**
     * The record is written to a uniquely named hidden temp file and then moved into place without
     * replace. The move fails if a record already exists, so an existing record is never
     * overwritten.
     */
    private fun writeRecord(folder: Path, record: NightFolderRecord): WriteResult {
        val marker = NightFolderRecord.resolveRecordPath(folder)
        val temporary = folder.resolve(".nightfront-night.json.${UUID.randomUUID()}.tmp")
        return try {
            Files.createDirectories(folder)
            Files.writeString(temporary, NightFolderRecord.encode(record))
            Files.move(temporary, marker)
            WriteResult.Created
        } catch (error: FileAlreadyExistsException) {
            // Only a record actually present counts as AlreadyThere; any other collision, such as
            // a file where a parent directory should be, is a failure.
            if (Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) WriteResult.AlreadyThere
            else WriteResult.Failed(error.message ?: error.javaClass.simpleName)
        } catch (error: Exception) {
            WriteResult.Failed(error.message ?: error.javaClass.simpleName)
        } finally {
            // Runs on every path; after a successful move the temp name is already gone, so this
            // deletes nothing.
            runCatching { Files.deleteIfExists(temporary) }
        }
    }

    /**
     * Appends ids not yet listed, reservation configs whose id is missing from the stored
     * reservations' "id" fields, and new timestamps. Existing id order is kept and timestamps are
     * re-sorted. Returns null without writing when nothing is new, or else the read or write error
     * text.
     */
    private fun updateRecord(folder: Path, group: List<Filing>): String? {
        val path = NightFolderRecord.resolveRecordPath(folder)
        val content = runCatching {
            val text = Files.readString(path)
            NightFolderRecord.json.parseToJsonElement(text) as JsonObject
        }.getOrElse { read -> return read.message ?: read.javaClass.simpleName }
        val ids = (content["reservationIds"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        val configuredIds = (content["reservations"] as? JsonArray)
            ?.mapNotNull { ((it as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull }
            .orEmpty().toSet()
        val epochs = (content["dateObsMillis"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.longOrNull }.orEmpty()
        val reservations = group
            .mapNotNull { it.reservation }
            .filter { it.reservationId != null }
            .distinctBy { it.reservationId }
        val newIds = reservations.mapNotNull { it.reservationId }
            .filter { it !in ids }
        val newConfigs = reservations.filter { it.reservationId !in configuredIds }
        val newEpochs = group.map { it.dateObsMillis }.distinct()
            .filter { it !in epochs }
        if (newIds.isEmpty() && newConfigs.isEmpty() && newEpochs.isEmpty()) return null
        val updated = JsonObject(
            content + mapOf(
                "reservationIds" to JsonArray((ids + newIds).map(::JsonPrimitive)),
                "reservations" to
                    JsonArray((content["reservations"] as? JsonArray).orEmpty() +
                        newConfigs.map { config -> NightFolderRecord.json.encodeToJsonElement(ReservationConfig.serializer(), config) }),
                "dateObsMillis" to JsonArray((epochs + newEpochs).sorted().map(::JsonPrimitive)),
            ),
        )
        return RigIndexStore.write(
            path,
            NightFolderRecord.json.encodeToString(JsonObject.serializer(), updated),
        )
    }

    /**
     * A missing path or a non-directory reports no entries, so creation can go ahead.
     */
    private fun hasVisibleEntries(folder: Path): Boolean {
        if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) return false
        return runCatching { Files.list(folder).use { entries -> entries.anyMatch(::isVisible) } }
            .getOrDefault(true)
    }

    private fun isVisible(path: Path): Boolean = !(path.fileName?.toString().orEmpty().startsWith("."))

    /**
     * Shared by fileNight and markRepaired so that record reads and writes in this object do not
     * interleave.
     */
    private val LOCK = Any()
}
