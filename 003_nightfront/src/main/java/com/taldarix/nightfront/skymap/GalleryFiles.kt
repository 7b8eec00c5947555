package com.taldarix.nightfront.skymap

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** The archived originals of a gallery: `originals/<id>_<file name>` below [root]. */
class GalleryFiles(private val root: Path, private val entryOf: (String) -> GalleryEntry?) {
    private val originals: Path get() = root.resolve("originals")

    /** The entry's recorded archived copy, when its file is there. */
    fun archivedFile(entry: GalleryEntry): Path? = archivePath(entry)?.takeIf { Files.isRegularFile(it) }

    fun archivePath(entry: GalleryEntry): Path? = entry.archivedOriginal?.let { root.resolve(it.locator).normalize() }

    /** Where [id]'s original is archived, or null when [id] is not a gallery id. */
    fun archiveTarget(id: String, fileName: String): Path? =
        if (ID.matches(id)) originals.resolve("${id}_$fileName") else null

    /** Deletes [id]'s archived files; false when one could not be deleted. */
    fun deleteArchive(id: String): Boolean =
        list().filter { it.fileName.toString().startsWith("${id}_") }.all { runCatching { Files.deleteIfExists(it) }.isSuccess }

    /** Removes copies left unfinished (`*.tmp-<uuid>`). */
    fun sweepTemporaries(): List<Path> = list().filter { TEMP.containsMatchIn(it.fileName.toString()) }.filter(::delete)

    /** Removes archived files whose entry is gone. */
    fun sweepOrphans(): List<Path> = list()
        .filter { !TEMP.containsMatchIn(it.fileName.toString()) }
        .filter { entryOf(it.fileName.toString().substringBefore('_')) == null }
        .filter(::delete)

    private fun list(): List<Path> =
        if (!Files.isDirectory(originals)) emptyList() else Files.list(originals).use { it.toList() }

    private fun delete(path: Path) = runCatching { Files.deleteIfExists(path) }.getOrDefault(false)

    companion object {
        private val ID = Regex("[a-z0-9-]{1,80}")
        private val TEMP = Regex("\\.tmp-[0-9a-f-]{36}$")

        /** A file name safe in any file system. */
        fun archiveFileName(name: String): String = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

        fun hashFile(path: Path): String {
            val digest = MessageDigest.getInstance("SHA-256")
            Files.newInputStream(path).use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            return hex(digest.digest())
        }

        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
