/*
 * Stores a folder's night metadata as a JSON record file inside that folder, and reads it back.
 * readRecords reads the record in each named child of a parent folder. collectNights turns those
 * results into a map from child name to night, using each result's nightName. lookupByFolder then
 * finds the night for any path nested inside such a child. A missing record is skipped, while a
 * record that is not a regular file or fails to decode comes back as Unreadable.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.ReservationConfig
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class NightFolderRecord(
    val version: Int = 1,
    val hostTargetId: String,
    val night: String,
    val zoneOffset: String? = null,
    val reservationIds: List<String> = emptyList(),
    val reservations: List<ReservationConfig> = emptyList(),
    val dateObsMillis: List<Long> = emptyList(),
    val repairedDateObsMillis: List<Long> = emptyList(),
) {
    companion object {
        private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE
        /**
         * Unknown keys are ignored when decoding, and defaults and nulls are always written when
         * encoding, so every field appears in the output.
         */
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = true
            prettyPrint = true
        }

        fun resolveRecordPath(folderPath: Path): Path =
            folderPath.resolve(recordName)

        fun readRecord(folderPath: Path): FolderReadResult? {
            val recordPath = resolveRecordPath(folderPath)
            // With NOFOLLOW_LINKS a symlink at the record path counts as existing, then fails the
            // regular-file check and is reported as Unreadable.
            if (!Files.exists(recordPath, LinkOption.NOFOLLOW_LINKS)) return null
            if (!Files.isRegularFile(recordPath, LinkOption.NOFOLLOW_LINKS)) {
                return FolderReadResult.Unreadable("${recordName} is not a regular file")
            }
            return try {
                FolderReadResult.Readable(json.decodeFromString(serializer(), Files.readString(recordPath)))
            } catch (error: Exception) {
                // When the exception has no message, the class name is used instead.
                FolderReadResult.Unreadable(error.message ?: error.javaClass.simpleName)
            }
        }

        fun readRecords(parentPath: Path, fileNames: List<String>?): Map<String, FolderReadResult>? {
            if (fileNames == null) return null
            // Sorting before toMap keeps the map's iteration order by name; children without a
            // record are dropped, and a null name list gives null rather than an empty map.
            return fileNames.sorted().mapNotNull { name ->
                readRecord(parentPath.resolve(name))?.let { name to it }
            }.toMap()
        }

        fun collectNights(records: Map<String, FolderReadResult>): Map<String, String> =
            records.mapNotNull { (name, read) -> read.nightName(name)?.let { name to it } }
                .toMap()

        // Looks up the night by the first folder level below the parent; the folder must lie at least two levels deeper.
        fun lookupByFolder(parentPath: Path, folderPath: Path, nights: Map<String, String>): String? {
            if (nights.isEmpty()) return null
            return try {
                val folder = folderPath.toAbsolutePath().normalize()
                val parent = parentPath.toAbsolutePath().normalize()
                // For example, with parent /data (1 name), folder /data/n1/img (3 names) passes
                // and looks up "n1", while /data/n1 (2 names) is rejected.
                if (!folder.startsWith(parent) || folder.nameCount < parent.nameCount + 2) return null
                nights[folder.getName(parent.nameCount).toString()]
            } catch (_: Throwable) {
                null
            }
        }

        fun normalizeNight(value: String): String? = try {
            // The value passes only if the parsed date prints back exactly as the input, so
            // non-canonical spellings give null.
            LocalDate.parse(value, dateFormatter).toString().takeIf { it == value }
        } catch (_: Throwable) {
            null
        }

        fun encode(record: NightFolderRecord): String = json.encodeToString(serializer(), record)

        private const val recordName = ".nightfront-night.json"
    }
}
