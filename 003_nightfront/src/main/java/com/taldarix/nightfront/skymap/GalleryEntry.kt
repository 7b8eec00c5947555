package com.taldarix.nightfront.skymap

import java.nio.file.Path
import javax.imageio.ImageIO
import kotlinx.serialization.Serializable

/** One image of the Sky gallery: its display copy's size, its placement on the sky and what was said about it when posted. */
@Serializable
data class GalleryEntry(
    val id: String,
    val title: String,
    val width: Int,
    val height: Int,
    val placement: Placement? = null,
    /** Plate-solving online is wanted when the local solvers fail. */
    val placementFlag: Boolean? = null,
    val original: OriginalLink? = null,
    val archivedOriginal: ArchivedOriginal? = null,
    val hintScale: Double? = null,
    val hintRa: Double? = null,
    val hintDec: Double? = null,
    val objects: List<GalleryObject> = emptyList(),
    val integrations: List<FilterIntegration> = emptyList(),
    val caption: String? = null,
    val captureDates: CaptureDates? = null,
    val postedAt: String? = null,
) {
    val name: String get() = title
    val unplaced: Boolean get() = placement == null
    val needsPlacing: Boolean get() = unplaced
    val originalLink: OriginalLink? get() = original
}

/** Where an image sits on the sky: the projection of its display copy and how it was found. */
@Serializable
data class Placement(
    val center: TanWcs,
    val source: String,
    val solvedAt: String,
    /** Set when the solution is mirrored against the normal sky view, a warning to the user. */
    val placementFromHints: Boolean? = null,
    val matchScore: Double? = null,
    val matchKind: String? = null,
    val pinCount: Int? = null,
    val residual: Double? = null,
) {
    val method: String get() = source
}

/** The user's original file as posted: its path, pixel size and SHA-256. */
@Serializable
data class OriginalLink(val path: String, val width: Int, val height: Int, val hash: String)

/** The gallery's verified copy of the original, at [locator] below the gallery folder. */
@Serializable
data class ArchivedOriginal(val locator: String, val hash: String, val bytes: Long)

/** A named object in the image, resolved to J2000 degrees. */
@Serializable
data class GalleryObject(val name: String, val ra: Double, val dec: Double)

@Serializable
data class FilterIntegration(val filter: String, val seconds: Double)

@Serializable
data class CaptureDates(val start: String?, val end: String?)

/** A result: [Fallback] carries the value, [Failed] says why there is none. */
sealed interface Failure<out T> {
    data class Failed(val message: String, val candidates: List<String> = emptyList()) : Failure<Nothing>

    data class Fallback<T>(val value: T) : Failure<T>
}

/** A post's result and the object names the resolver did not find. */
data class Outcome(val status: Failure<GalleryEntry>, val candidates: List<String>)

data class AddResult(val id: String)

/** A removal's result; [kept] is true when the entry is still in the gallery. */
data class SyncResult(val kept: Boolean)

/** Kinds of original links: only a hashed link can be archived and verified. */
enum class LinkKind { MAE, UNHASHED }

/** The state of an entry's linked original on this computer. */
sealed class LinkState {
    data class Found(val fileName: String) : LinkState()
    data class Changed(val fileName: String, val sizeMatches: Boolean) : LinkState()
    data class Missing(val fileName: String) : LinkState()
    data object NoLink : LinkState()
    data object Checking : LinkState()
}

/** Deep-zoom tiles of an image. */
sealed class TileState {
    data class Building(val done: Long, val total: Long) : TileState()
    data object Fetching : TileState()
    data object Ready : TileState()
    data class Unavailable(val reason: String) : TileState()
}

enum class SortKey { POSTED, CAPTURED, RA, NAME }

/** A picked image decoded for the gallery: at most 2000 px on its long side, no alpha. */
class DisplayImage(val path: Path) {
    val read: ImageReadResult = InboxSorter.read(path)
}

/** Reads an image's pixel size without decoding it. */
class ImageProbe(private val path: Path) {
    fun size(): Pair<Int, Int>? = runCatching {
        ImageIO.createImageInputStream(path.toFile()).use { input ->
            val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return null
            try {
                reader.input = input
                reader.getWidth(0) to reader.getHeight(0)
            } finally {
                reader.dispose()
            }
        }
    }.getOrNull()
}

object FileHashes {
    /** The SHA-256 recorded when an original is posted. */
    fun hashOf(path: Path): String = GalleryFiles.hashFile(path)
}

/** The class whose loader finds the package's resources. */
object SkymapResources
