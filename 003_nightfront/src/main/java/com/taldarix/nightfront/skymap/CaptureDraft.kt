package com.taldarix.nightfront.skymap

import java.nio.file.Path

/** A post to the gallery: the image, the names in it, its hints, the header files to read a WCS from. */
data class SolveRequest(
    val target: SolveTarget,
    val objectNames: List<String>,
    val hints: SolveHints,
    /** Header files to read a WCS from; null: the image's sibling FITS/XISF/.wcs files. */
    val imagePaths: List<Path>?,
    /** Plate-solving online is wanted when nothing else places it. */
    val wcsAuthority: Boolean,
    val options: SolveOptions? = null,
) {
    val displayPaths: List<Path>? get() = imagePaths
    val fromHints: Boolean get() = wcsAuthority
}

/** The image being posted, with what the gallery entry is made of. */
data class SolveTarget(
    val filePath: Path,
    val targetName: String,
    val notes: String?,
    val imagingSystem: String?,
    val pictureLabel: String?,
    val dates: CaptureDates?,
    val tags: List<String>,
    val objects: List<GalleryObject> = emptyList(),
    val placement: Placement? = null,
    val hintScale: Double? = null,
    val hintRa: Double? = null,
    val hintDec: Double? = null,
    val placementFromHints: Boolean? = null,
) {
    val image: Path get() = filePath
}

/** An imaging system: camera and optics with their usual binning and drizzle. */
data class ImagingSystem(
    val name: String,
    val key: String,
    val optics: Optics?,
    val defaultBinning: Int = 1,
    val defaultDrizzle: Double = 1.0,
    val colorCamera: Boolean = false,
)

data class Optics(val focalLengthMm: Double, val pixelSizeUm: Double)

/** The texts of the capture-details form. */
data class ObservationInput(
    val scaleText: String = "",
    val focalLengthText: String = "",
    val pixelSizeText: String = "",
    val binningText: String = "",
    val drizzleText: String = "",
    val objectName: String = "",
    val target: String = "",
    val raText: String = "",
    val decText: String = "",
    val capturedFrom: String = "",
    val capturedTo: String = "",
    val notes: String = "",
    val imagingSystem: ImagingSystem? = null,
    val pendingCoords: Pair<Double, Double>? = null,
    val label: String? = null,
    val tags: List<String> = emptyList(),
)

enum class ScaleSource { TYPED_SCALE, TYPED_OPTICS, SYSTEM, FILE_HEADER, NONE }

/** An image scale in ″/px of the original, and where it came from. */
data class ScaleEstimate(val value: Double?, val source: ScaleSource, val description: String)

/** The capture form read into values, with its solve mode and the errors of its texts. */
data class CaptureDraft(
    val targetName: String,
    val objectName: String?,
    val notes: String?,
    val system: String?,
    val label: String?,
    val tags: List<String>,
    val scale: ScaleEstimate,
    val coords: Pair<Double, Double>?,
    val coordsEntered: Boolean,
    val dates: CaptureDates?,
    val mode: SolveMode,
    val errors: List<String>,
)

/** What a picked image's header files tell. */
data class ImageMetadata(
    val path: Path,
    val hasWcs: Boolean,
    val ra: Double?,
    val dec: Double?,
    val focalLength: Double?,
    val pixelSize: Double?,
    val binning: Int?,
    val dateString: String?,
    val wcsScale: Double? = null,
) {
    /** The header's scale: from its optics (XPIXSZ is already binned), else its plate solution. */
    val headerScale: Double? get() = ImageSetup.pixelScale(focalLength, pixelSize, 1, 1.0) ?: wcsScale
}
