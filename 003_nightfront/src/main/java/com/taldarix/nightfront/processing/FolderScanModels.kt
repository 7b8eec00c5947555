package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** What the folder probes of [FolderScanner] report. */
object FolderScanModels {
    /** One folder: its discard manifest, its files (name to size), and whether its listing failed. */
    data class FolderSnapshot(
        val dir: Path,
        val manifest: JsonObject?,
        val files: Map<String, Long>,
        val listingUnreadable: Boolean,
    )

    /** One run folder of a processing run. */
    data class RunSummary(
        val dir: Path,
        val name: String,
        val sizeBytes: Long,
        val isUnfinished: Boolean,
        val isDisabled: Boolean,
    )
}

/** Reads the discard manifest (`.nightfront-discarded.json`) a folder may hold. */
object ManifestReader {
    const val FILE_NAME = ".nightfront-discarded.json"

    /** The folder's manifest, null when it has none or it cannot be read. */
    fun readManifest(dir: Path): JsonObject? =
        runCatching { Json.parseToJsonElement(Files.readString(dir.resolve(FILE_NAME))).jsonObject }.getOrNull()
}

/** A processing run of a rig: the rig's id and its folder name. */
data class ProcessingRun(val rigId: String?, val rigFolderName: String)
