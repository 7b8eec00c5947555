package com.taldarix.nightfront.processing

import java.nio.file.CopyOption
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** How the frames of a plan are moved: by default a name already taken is never overwritten. */
data class CommitOptions(val replaceExisting: Boolean = false)

/** Moves one frame of a plan. */
object FileMover {
    /**
     * Moves [from] to [to], creating its folders. Unless [CommitOptions.replaceExisting], a name
     * already taken at the destination gets `_2`, `_3`, … before its extension. Returns where the
     * file landed; throws when it could not be moved.
     */
    fun move(from: Path, to: Path, options: CommitOptions): Path {
        to.parent?.let { Files.createDirectories(it) }
        if (options.replaceExisting) return Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
        return Files.move(from, freeName(to))
    }

    private fun freeName(to: Path): Path {
        val name = to.fileName.toString()
        val dot = name.lastIndexOf('.')
        var candidate = to
        var n = 2
        while (Files.exists(candidate)) {
            candidate = to.resolveSibling(if (dot > 0) name.substring(0, dot) + "_" + n + name.substring(dot) else "${name}_$n")
            n++
        }
        return candidate
    }
}

/** Places staged files in the library. */
object FileCopier {
    /** What was placed over a run of copies. */
    class Progress {
        var files = 0
            private set
        var bytes = 0L
            private set

        internal fun add(size: Long) {
            files++
            bytes += size
        }

        /** A summary of the files placed, null when none was. */
        fun message(): String? =
            if (files == 0) null else "Placed $files file(s), ${"%.1f".format(bytes / 1_048_576.0)} MB, in the library"
    }

    /** Moves [from] to [to] with [options] (the staged file is gone afterwards); throws on failure. */
    fun move(from: Path, to: Path, options: Array<CopyOption>, progress: Progress) {
        val size = Files.size(from)
        Files.move(from, to, *options)
        progress.add(size)
    }
}
