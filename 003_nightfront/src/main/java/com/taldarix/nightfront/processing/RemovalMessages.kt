package com.taldarix.nightfront.processing

import kotlin.io.path.extension

/**
 * Master removal wording and file removal, singular or plural
 * by count.
 */
object RemovalMessages {

    fun removalTitle(master: StackedMaster): String =
        if (master.paths.size == 1) "Remove file" else "Remove files"

    /** Relative paths get backslash separators; absolute or
     * unparsable ones are returned unchanged. */
    fun toNativePath(path: String): String {
        // Path.of throws on unparsable strings; defaulting to true returns them unchanged.
        // "masters/a.xisf" becomes "masters\a.xisf".
        val absolute = runCatching { java.nio.file.Path.of(path).isAbsolute }.getOrDefault(true)
        return if (absolute) path else path.replace('/', '\\')
    }

    fun describeFiles(master: StackedMaster): String {
        val names = master.paths.map(::toNativePath)
        return when (names.size) {
            // No paths gives an empty string; three give "a, b and c".
            0, 1 -> names.firstOrNull().orEmpty()
            else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
        }
    }

    fun legacyNote(master: StackedMaster): String =
        "An older NightFront stacked several nights into " +
            "${describeFiles(master)}; no light is stacked by it now"

    fun confirmPrompt(master: StackedMaster): String =
        if (master.paths.size == 1) {
            "Remove ${java.nio.file.Path.of(master.paths.single()).fileName}?"
        } else {
            "Remove ${master.paths.size} files?"
        }

    /** The paths, one per line, followed by the legacy-master
     * note. */
    fun confirmMessage(paths: List<java.nio.file.Path>): String =
        paths.joinToString("\n") { it.toString() } +
            "\n\nAn older NightFront stacked several nights into " +
            "${if (paths.size == 1) "this master" else "these masters"}. No light " +
            "of this project is stacked by ${if (paths.size == 1) "it" else "them"} now: " +
            "Stack makes one master per night. ${if (paths.size == 1) "It goes" else "They go"} " +
            "to the Recycle Bin, or the rig library's .removed folder on a share."

    /**
     * Delete the given master files through [delete] and
     * describe the outcome in one sentence: nothing removed,
     * the single file's name, or how many.
     *
     * Paths are checked at deletion time against what is on
     * disk: missing paths are skipped silently; anything that
     * is not a regular file with a recognized extension is
     * reported and left untouched.
     */
    fun removeFiles(paths: List<java.nio.file.Path>, delete: (java.nio.file.Path) -> Unit): String {
        val removed = mutableListOf<java.nio.file.Path>()
        val skipped = mutableListOf<String>()
        for (path in paths) {
            // With NOFOLLOW_LINKS a broken symlink still exists, and any symlink fails the
            // regular-file test below, so links are reported, never passed to delete.
            if (!java.nio.file.Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                continue // already gone
            }
            val extension = path.extension.lowercase()
            if (!java.nio.file.Files.isRegularFile(
                    path, java.nio.file.LinkOption.NOFOLLOW_LINKS
                ) || extension !in ImageFormats.imageExtensions()
            ) {
                skipped += "$path is not a master file"
                continue
            }
            try {
                delete(path)
                removed.add(path)
            } catch (e: Throwable) {
                skipped += "$path: ${e.message ?: e::class.simpleName}"
            }
        }
        // Only paths actually deleted count here; missing and skipped ones do not.
        val what = when (removed.size) {
            0 -> "Removed nothing"
            1 -> "Removed ${removed.single().fileName}"
            else -> "Removed ${removed.size} files"
        }
        // E.g. "Removed 2 files; not removed: x is not a master file."
        return if (skipped.isEmpty()) "$what." else "$what; not removed: ${skipped.joinToString("; ")}."
    }
}
