/*
 * Keeps the Sky gallery's entries in an insertion-ordered map that is loaded from gallery.json at
 * construction and written back in full after each change. Posting an image writes its display PNG
 * and then adds the entry. Later calls edit the placement, relink the original, remove an entry or
 * record its archived copy. Map changes and saves happen under the instance's lock, and file
 * writes go to a temporary file that is then moved over the target.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.stacking.text.StatusText
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The Sky gallery on disk: `gallery.json` lists the entries, `<id>/display.png` holds each display
 * copy, `originals/` the archived originals.
 */
class Gallery(val root: Path = InboxSorter.galleryRoot(), private val archiveEnabled: Boolean = true) {
    /**
     * Insertion order is kept, so gallery.json and entries() list the entries in the order they
     * were posted.
     */
    private val entries = LinkedHashMap<String, GalleryEntry>()
    private val files = GalleryFiles(root) { get(it) }

    init {
        val index = root.resolve(INDEX)
        if (Files.isRegularFile(index)) {
            // Unknown keys in the file are ignored by the shared Json, and a missing index starts
            // an empty gallery.
            json.decodeFromString(ListSerializer(GalleryEntry.serializer()), Files.readString(index))
                .forEach { entries[it.id] = it }
        }
    }

    /** The outcomes of recording an archived original. */
    enum class RecordOutcome { RECORDED, ALREADY_RECORDED, NOT_WANTED }

    /**
     * Returns a copy taken under the lock, so callers can iterate over it while other threads
     * change the map.
     */
    @Synchronized
    fun entries(): List<GalleryEntry> = entries.values.toList()

    @Synchronized
    fun get(id: String): GalleryEntry? = entries[id]

    fun entry(id: String): GalleryEntry? = get(id)

    fun files(): GalleryFiles = files

    fun isArchiveEnabled(): Boolean = archiveEnabled

    /** The archived copy of [id] is still wanted: the entry is there with a hashed original. */
    fun isArchiveWanted(id: String): Boolean = get(id)?.original?.let { classify(it) } == LinkKind.MAE

    /**
     * The path is built whether or not the PNG exists, and it is null only when the entry is gone.
     */
    fun displayPath(id: String): Path? = get(id)?.let { root.resolve(it.id).resolve(DISPLAY) }

    /** Creates the entry for [target] with the display copy [display]; [onDone] runs when the work ends. */
    fun commit(target: SolveTarget, display: DisplayImage, onDone: () -> Unit): Failure<GalleryEntry> = try {
        when (val read = display.read) {
            is ImageReadResult.Failure -> Failure.Failed(read.reason)
            is ImageReadResult.Decoded -> {
                val id = newId(target.targetName.ifBlank { target.image.fileName.toString() })
                // The display copy is written before the entry is added, so a failed write leaves
                // no entry behind.
                writeDisplay(id, read)
                val width = read.image.width
                val height = read.image.height
                // The placement centre is rescaled from the original's size to the display copy's
                // size, which is the size that setPlacement later checks against.
                val entry = GalleryEntry(
                    id = id,
                    title = target.targetName,
                    width = width,
                    height = height,
                    // A header placement describes the original; the entry holds the display copy's grid.
                    placement = target.placement?.let { it.copy(center = it.center.scaledTo(width, height)) },
                    placementFlag = target.placementFromHints,
                    original = OriginalLink(target.image.toAbsolutePath().toString(), read.sourceWidth,
                        read.sourceHeight, FileHashes.hashOf(target.image)),
                    hintScale = target.hintScale,
                    hintRa = target.hintRa,
                    hintDec = target.hintDec,
                    objects = target.objects,
                    caption = target.pictureLabel,
                    captureDates = target.dates,
                    postedAt = Instant.now().toString(),
                )
                synchronized(this) {
                    entries[id] = entry
                    save()
                }
                Failure.Fallback(entry)
            }
        }
    } catch (e: IOException) {
        Failure.Failed("the gallery could not be written: ${e.message}")
    } finally {
        onDone()
    }

    @Synchronized
    fun update(id: String, change: (GalleryEntry) -> GalleryEntry) {
        val entry = entries[id] ?: return
        entries[id] = change(entry)
        save()
    }

    @Synchronized
    fun setPlacement(id: String, placement: Placement): Failure<GalleryEntry> {
        val entry = entries[id] ?: return Failure.Failed("$id is no longer in the gallery.")
        // A placement must match the display copy's pixel size; otherwise it is rejected and the
        // entry is left unchanged.
        if (placement.center.width != entry.width || placement.center.height != entry.height) {
            return Failure.Failed("The placement is for a ${placement.center.width} × ${placement.center.height} image, " +
                "not this ${entry.width} × ${entry.height} one.")
        }
        val placed = entry.copy(placement = placement)
        entries[id] = placed
        save()
        return Failure.Fallback(placed)
    }

    /** Links [source] as the entry's original and rebuilds the display copy from it; it must have the original's size. */
    fun add(id: String, source: Path): Failure<AddResult> {
        val entry = get(id) ?: return Failure.Failed("$id is no longer in the gallery.")
        val (width, height) = ImageProbe(source).size()
            ?: return Failure.Failed(StatusText.cannotReadSize(source.fileName.toString()))
        // The new source must match the recorded original's size, or the display copy's size when
        // no original is recorded.
        val expected = entry.original?.let { it.width to it.height } ?: (entry.width to entry.height)
        if (width to height != expected) return Failure.Failed(StatusText.sizeMismatch(width, height, entry))
        val read = InboxSorter.read(source) as? ImageReadResult.Decoded
            ?: return Failure.Failed(StatusText.cannotReadSize(source.fileName.toString()))
        return try {
            writeDisplay(id, read)
            update(id) {
                // The archived copy is cleared because it belonged to the previous original.
                it.copy(original = OriginalLink(source.toAbsolutePath().toString(), width, height, FileHashes.hashOf(source)),
                    archivedOriginal = null)
            }
            Failure.Fallback(AddResult(id))
        } catch (e: IOException) {
            Failure.Failed("the gallery could not be written: ${e.message}")
        }
    }

    /** Removes the entry and its display copy; its archived original goes with the archiver's delete. */
    fun remove(id: String): Failure<SyncResult> {
        synchronized(this) {
            entries.remove(id) ?: return Failure.Failed("$id is not in the gallery.")
            save()
        }
        // The folder is deleted outside the lock, after the entry is already gone from the saved
        // index.
        root.resolve(id).toFile().deleteRecursively()
        return Failure.Fallback(SyncResult(kept = false))
    }

    /** Records [archived] only while the entry still has the posted original of hash [expectedOriginalHash] and the archived copy [previousArchived]. */
    @Synchronized
    fun recordArchivedOriginal(
        projectId: String,
        archived: ArchivedOriginal,
        expectedOriginalHash: String,
        previousArchived: ArchivedOriginal?,
    ): Failure<RecordOutcome> {
        val entry = entries[projectId]
        // This acts as a compare-and-set: an entry that is gone, or whose original now has another
        // hash, no longer wants this copy.
        if (entry == null || entry.original?.hash != expectedOriginalHash) return Failure.Fallback(RecordOutcome.NOT_WANTED)
        if (entry.archivedOriginal == archived) return Failure.Fallback(RecordOutcome.ALREADY_RECORDED)
        // A different archived copy was recorded after the caller read previousArchived, so this
        // one is not written.
        if (entry.archivedOriginal != previousArchived) return Failure.Fallback(RecordOutcome.ALREADY_RECORDED)
        return try {
            entries[projectId] = entry.copy(archivedOriginal = archived)
            save()
            Failure.Fallback(RecordOutcome.RECORDED)
        } catch (e: IOException) {
            // On a failed save the map gets the old entry back, so it again matches the file,
            // which the temp-and-move save left unchanged.
            entries[projectId] = entry
            Failure.Failed("the gallery could not be written: ${e.message}")
        }
    }

    private fun writeDisplay(id: String, read: ImageReadResult.Decoded) {
        val folder = Files.createDirectories(root.resolve(id))
        // A random temporary name keeps two writers of the same entry from sharing one file, and
        // the move then replaces display.png.
        val temp = folder.resolve("$DISPLAY.tmp-${UUID.randomUUID()}")
        if (!ImageIO.write(read.image, "png", temp.toFile())) throw IOException("no PNG writer")
        Files.move(temp, folder.resolve(DISPLAY), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun save() {
        Files.createDirectories(root)
        val temp = root.resolve("$INDEX.tmp-${UUID.randomUUID()}")
        Files.writeString(temp, json.encodeToString(ListSerializer(GalleryEntry.serializer()), entries.values.toList()))
        Files.move(temp, root.resolve(INDEX), StandardCopyOption.REPLACE_EXISTING)
    }

    @Synchronized
    private fun newId(name: String): String {
        // For example, "M31 Andromeda.fits" becomes "m31-andromeda", and a name with no letters or
        // digits becomes "image".
        val base = name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').lowercase().take(60)
            .ifEmpty { "image" }
        // The first free id wins: m31-andromeda, then m31-andromeda-2, -3 and so on.
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { it !in entries }
    }

    companion object {
        private const val INDEX = "gallery.json"
        private const val DISPLAY = "display.png"
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * An original with a non-blank hash is MAE, which isArchiveWanted requires.
         */
        fun classify(link: OriginalLink): LinkKind = if (link.hash.isNotBlank()) LinkKind.MAE else LinkKind.UNHASHED
    }
}
