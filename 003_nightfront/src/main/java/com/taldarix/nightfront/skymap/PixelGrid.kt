package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage

/**
 * Grey values of a [width]×[height] window of an image whose top-left pixel is the image's 0-based
 * ([originX], [originY]), with the image's sky projection [wcs] (1-based pixels, y down).
 */
class PixelGrid(
    private val wcs: TanWcs,
    val width: Int,
    val height: Int,
    val values: FloatArray,
    private val originX: Int = 0,
    private val originY: Int = 0,
) {
    fun valueAt(x: Int, y: Int): Double = values[y * width + x].toDouble()

    /** The grid position of a sky position; far outside the grid when it does not project. */
    fun skyToPixel(raDeg: Double, decDeg: Double): Pair<Double, Double> =
        wcs.skyToPixel(raDeg, decDeg)?.let { (x, y) -> x - 1 - originX to y - 1 - originY }
            ?: (Double.POSITIVE_INFINITY to Double.POSITIVE_INFINITY)

    /** A grid position as the image's 1-based pixel. */
    fun pixelAt(x: Double, y: Double): Pair<Double, Double>? = x + 1 + originX to y + 1 + originY

    companion object {
        /** The window of [image] within [radius] pixels of 1-based ([x], [y]), clipped to the image. */
        fun around(image: BufferedImage, wcs: TanWcs, x: Double, y: Double, radius: Int): PixelGrid {
            val x0 = (x - 1 - radius).toInt().coerceIn(0, image.width - 1)
            val y0 = (y - 1 - radius).toInt().coerceIn(0, image.height - 1)
            val x1 = (x - 1 + radius).toInt().coerceIn(x0, image.width - 1)
            val y1 = (y - 1 + radius).toInt().coerceIn(y0, image.height - 1)
            val width = x1 - x0 + 1
            val height = y1 - y0 + 1
            // Raw samples: grey images keep their linear values, colour ones average their bands.
            val raster = image.raster
            val bands = minOf(3, raster.numBands)
            val values = FloatArray(width * height) { i ->
                (0 until bands).sumOf { raster.getSample(x0 + i % width, y0 + i / width, it) }.toFloat() / bands
            }
            return PixelGrid(wcs, width, height, values, x0, y0)
        }
    }
}
