package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID

/** Writes the rig's index files and night records. */
class RigIndexStore {
    companion object {
        /**
         * Writes [text] to [path] through a hidden temporary file beside it, moved over the old file
         * in one step, so a reader never sees half a file. Returns the error text, or null.
         */
        fun write(path: Path, text: String): String? {
            val temporary = path.resolveSibling(".${path.fileName}.${UUID.randomUUID()}.tmp")
            return try {
                Files.writeString(temporary, text)
                try {
                    Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } catch (_: java.nio.file.AtomicMoveNotSupportedException) {
                    Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING)
                }
                null
            } catch (e: Exception) {
                e.message ?: e::class.simpleName
            } finally {
                runCatching { Files.deleteIfExists(temporary) }
            }
        }
    }
}
