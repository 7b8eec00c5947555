package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Names and places of processing runs. */
object ProcessingRunDirs {
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault())

    /** The time stamp of run names; it carries a zone, so it formats an `Instant`. */
    fun formatter(): DateTimeFormatter = stamp

    /** The folders under [roots] that hold [run]'s run folders: one per output root, named for the rig. */
    fun runDirsOf(run: ProcessingRun, roots: List<Path>): List<Path> = roots.map { it.resolve(run.rigFolderName) }

    fun runNameOf(dir: Path): String = dir.fileName?.toString() ?: dir.toString()

    /** A run folder holding a `.disabled` marker is kept but not used. */
    fun isRunDisabled(dir: Path): Boolean = Files.exists(dir.resolve(".disabled"))
}
