package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.processing.treeindex.OpenSessions
import com.taldarix.nightfront.processing.treeindex.TreeIndexStore
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID

/** Reads and writes the rig's processing index (`nightfront-processing.json`, mirrored in the rig store), and night records. */
class RigIndexStore {
    /** A rig's index as read, or why it could not be read (the index is then empty). */
    class IndexSession(val index: ProcessingIndex, val loadError: String?)

    private val lock = Any()

    /** The monitor that read-modify-write passes over the index hold. */
    fun lock(): Any = lock

    /** The index of [project]'s rig through its store; a rig without an index file has an empty one. */
    fun sessionFor(project: ProjectEntry): IndexSession {
        val rig = project.rig
        return try {
            OpenSessions.open(rig)
            if (Files.exists(indexPath(rig))) IndexSession(TreeIndexStore.read(rig), null)
            else IndexSession(ProcessingIndex(), null)
        } catch (e: Exception) {
            IndexSession(ProcessingIndex(), e.message ?: e::class.simpleName)
        }
    }

    /** Stores [index] as [project]'s rig index, stamped with this build; the error text, or null. */
    fun writeIndex(project: ProjectEntry, index: ProcessingIndex): String? = try {
        val rig = project.rig
        TreeIndexStore.openStore(OpenSessions.open(rig), rig).save(index.copy(writtenByVersion = AppVersion.current()))
        null
    } catch (e: Exception) {
        e.message ?: e::class.simpleName
    }

    companion object {
        const val INDEX_FILE = "nightfront-processing.json"

        val Instance = RigIndexStore()

        fun indexPath(rig: Rig): Path = rig.folder.resolve(INDEX_FILE)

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
