package com.taldarix.nightfront.skymap

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.Serializable

/** A point on the sky, in degrees. */
data class SkyPoint(val ra: Double, val dec: Double)

/**
 * A gnomonic (TAN) projection of an image of [width]×[height] pixels. Pixels are 1-based (the centre
 * of a 4000-pixel axis is 2000.5) and y grows downward, as the image is displayed. The CD matrix is
 * in degrees per pixel.
 */
@Serializable
class TanWcs(
    val width: Int,
    val height: Int,
    val crval1: Double,
    val crval2: Double,
    val crpix1: Double,
    val crpix2: Double,
    val cd11: Double,
    val cd12: Double,
    val cd21: Double,
    val cd22: Double,
) {
    /** Arcseconds per pixel. */
    val scale: Double get() = 3600.0 * sqrt(abs(cd11 * cd22 - cd12 * cd21))
    val arcsecPerPixel: Double get() = scale

    /** The sky at pixel ([x], [y]), or null where the projection has no answer. */
    fun pixelToSky(x: Double, y: Double): SkyPoint? {
        val dx = x - crpix1
        val dy = y - crpix2
        val xi = Math.toRadians(cd11 * dx + cd12 * dy)
        val eta = Math.toRadians(cd21 * dx + cd22 * dy)
        val ra0 = Math.toRadians(crval1)
        val dec0 = Math.toRadians(crval2)
        val denominator = cos(dec0) - eta * sin(dec0)
        val ra = ra0 + atan2(xi, denominator)
        val dec = atan2(sin(dec0) + eta * cos(dec0), hypot(xi, denominator))
        if (!ra.isFinite() || !dec.isFinite()) return null
        return SkyPoint(Math.toDegrees((ra + 2 * PI) % (2 * PI)), Math.toDegrees(dec))
    }

    /** The pixel of sky position ([ra], [dec]) in degrees, or null on the far side of the sky. */
    fun skyToPixel(ra: Double, dec: Double): Pair<Double, Double>? {
        val dRa = Math.toRadians(ra - crval1)
        val d = Math.toRadians(dec)
        val d0 = Math.toRadians(crval2)
        val c = sin(d0) * sin(d) + cos(d0) * cos(d) * cos(dRa)
        if (c <= 0) return null
        val xi = Math.toDegrees(cos(d) * sin(dRa) / c)
        val eta = Math.toDegrees((cos(d0) * sin(d) - sin(d0) * cos(d) * cos(dRa)) / c)
        val det = cd11 * cd22 - cd12 * cd21
        return crpix1 + (cd22 * xi - cd12 * eta) / det to crpix2 + (cd11 * eta - cd21 * xi) / det
    }

    /** The same sky on the pixel grid of the image resized to [width]×[height]. */
    fun scaled(width: Int, height: Int): TanWcs {
        val fx = width.toDouble() / this.width
        val fy = height.toDouble() / this.height
        // Pixel edges scale, pixel centres sit half a pixel inside them.
        return TanWcs(width, height, crval1, crval2, (crpix1 - 0.5) * fx + 0.5, (crpix2 - 0.5) * fy + 0.5,
            cd11 / fx, cd12 / fy, cd21 / fx, cd22 / fy)
    }

    fun scaledTo(width: Int, height: Int): TanWcs = scaled(width, height)
}

/** Which way a header's pixel y runs against the image as displayed. */
enum class ImageRowOrder { TOP_DOWN, BOTTOM_UP }

/** A WCS read from a header: the projection in display pixels, or why there is none. */
sealed class ReadResult {
    /** [flipped]: mirrored against the normal sky view (north up, east left) once in display pixels. */
    data class Success(val wcs: TanWcs, val flipped: Boolean) : ReadResult() {
        val value: TanWcs get() = wcs
        val flag: Boolean get() = flipped
    }

    data class Failure(val reason: String) : ReadResult()
}
