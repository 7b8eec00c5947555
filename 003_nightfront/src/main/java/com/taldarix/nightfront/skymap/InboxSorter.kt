package com.taldarix.nightfront.skymap

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO

/** Images of the Sky gallery: decoding for upload, and the gallery folder. */
object InboxSorter {
    private const val MAX_SIDE = 2000

    /** The gallery folder; solvers' work folders go below it. */
    fun galleryRoot(): Path = Path.of(System.getProperty("user.home"), ".config", "nightfront", "gallery")

    /** Decodes [path] into an RGB or grey version at most 2000 px on its long side. */
    fun read(path: Path): ImageReadResult {
        val source = runCatching { ImageIO.read(path.toFile()) }.getOrNull()
            ?: return ImageReadResult.Failure("${path.fileName} is not an image this program can read")
        val factor = minOf(1.0, MAX_SIDE.toDouble() / maxOf(source.width, source.height))
        val width = maxOf(1, Math.round(source.width * factor).toInt())
        val height = maxOf(1, Math.round(source.height * factor).toInt())
        val grey = source.type == BufferedImage.TYPE_BYTE_GRAY
        if (factor == 1.0 && !source.colorModel.hasAlpha() &&
            (grey || source.type == BufferedImage.TYPE_3BYTE_BGR || source.type == BufferedImage.TYPE_INT_RGB)) {
            return ImageReadResult.Decoded(source, source.width, source.height)
        }
        // The JPEG writer refuses alpha; redraw into a plain grey or RGB image.
        val image = BufferedImage(width, height, if (grey) BufferedImage.TYPE_BYTE_GRAY else BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(source, 0, 0, width, height, null)
        g.dispose()
        return ImageReadResult.Decoded(image, source.width, source.height)
    }
}

/** The image as it is uploaded: at most 2000 px on its long side, without alpha. */
sealed class ImageReadResult {
    data class Decoded(val image: BufferedImage, val sourceWidth: Int, val sourceHeight: Int) :
        ImageReadResult()

    data class Failure(val reason: String) : ImageReadResult()
}
