package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path

/** The measured size of a file or folder. */
sealed interface FileMeasure {
    data class MeasuredFile(val size: Long) : FileMeasure

    data class Unreadable(val reason: String) : FileMeasure
}

/** Measures files and folders on disk. */
object FileMeasurer {
    /** The size in bytes of the file at [path], or of every file under the folder at [path]. */
    fun measure(path: Path): FileMeasure = try {
        if (Files.isDirectory(path)) {
            Files.walk(path).use { walk -> FileMeasure.MeasuredFile(walk.filter { Files.isRegularFile(it) }.mapToLong { Files.size(it) }.sum()) }
        } else {
            FileMeasure.MeasuredFile(Files.size(path))
        }
    } catch (e: Exception) {
        FileMeasure.Unreadable(e.message ?: e::class.simpleName ?: "unreadable")
    }
}
