package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.processing.ImageSize
import java.nio.file.Path

/** A crop region of the image at [path], placed at ([originX],[originY]) with the given [size]. */
internal class CropRegion(
    val path: Path,
    val options: CropOptions,
    val originX: Int,
    val originY: Int,
    val size: ImageSize,
) {
    /** Whether a selection of [width]x[height] at ([x],[y]) lies wholly inside this region. */
    fun fitsWithin(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
    ): Boolean =
        x >= originX &&
            y >= originY &&
            x + width <= originX + size.width() &&
            y + height <= originY + size.height()
}
