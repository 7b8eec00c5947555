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

    /** A new run folder for [key] under [root]: `<root>/<key>/<stamp>`, with a suffix when two runs start in one second. */
    fun create(key: String, root: Path): Path {
        val parent = Files.createDirectories(root.resolve(key))
        val name = stamp.format(java.time.Instant.now())
        var dir = parent.resolve(name)
        var n = 1
        while (Files.exists(dir)) dir = parent.resolve("$name-${n++}")
        return Files.createDirectories(dir)
    }

    /** Marks [runDir] as the run of the target [name] (project id [id]) in its `run.txt`. */
    fun prepare(runDir: Path, name: String, id: String?) {
        Files.createDirectories(runDir)
        Files.writeString(runDir.resolve("run.txt"), "target=$name\nproject=${id.orEmpty()}\n")
    }

    fun runNameOf(dir: Path): String = dir.fileName?.toString() ?: dir.toString()

    /** A run folder holding a `.disabled` marker is kept but not used. */
    fun isRunDisabled(dir: Path): Boolean = Files.exists(dir.resolve(".disabled"))
}
