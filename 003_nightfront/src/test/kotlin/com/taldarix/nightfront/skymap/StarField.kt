package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.test.assertTrue

/**
 * A real star field for the solve tests: the stars of the tycho2 index near ([ra], [dec]) (read with
 * astrometry.net's query-starkd) drawn through a north-up TAN projection of [scale] ″/px centred on
 * the image, [width]×[height] pixels, y down.
 */
class StarField(val ra: Double, val dec: Double, val scale: Double, val width: Int, val height: Int) {
    fun write(path: Path): Path {
        val radius = hypot(width.toDouble(), height.toDouble()) * scale / 7200 + 0.1
        val process = ProcessBuilder("query-starkd", "-T", "-r", "$ra", "-d", "$dec", "-R", "$radius",
            "/usr/share/astrometry/index-tycho2-10.littleendian.fits").redirectErrorStream(true).start()
        val stars = process.inputStream.bufferedReader().readLines()
            .mapNotNull { line -> line.split(',').mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 3 } }
        val sky = DoubleArray(width * height) { 10.0 }
        val sigma = 1.2 * maxOf(1.0, width / 1000.0)
        for ((starRa, starDec, mag) in stars) {
            val (x, y) = project(starRa, starDec) ?: continue
            val amplitude = minOf(240.0, 2000.0 * 10.0.pow(-0.4 * (mag - 6)))
            val reach = (5 * sigma).toInt()
            for (py in maxOf(1, y.toInt() - reach)..minOf(height, y.toInt() + reach))
                for (px in maxOf(1, x.toInt() - reach)..minOf(width, x.toInt() + reach))
                    sky[(py - 1) * width + px - 1] += amplitude * exp(-((px - x).pow(2) + (py - y).pow(2)) / (2 * sigma * sigma))
        }
        val image = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
        sky.forEachIndexed { i, v -> image.raster.setSample(i % width, i / width, 0, minOf(255, v.toInt())) }
        ImageIO.write(image, "png", path.toFile())
        return path
    }

    /** 1-based pixel of a sky position, north up and east left; null off the image. */
    private fun project(starRa: Double, starDec: Double): Pair<Double, Double>? {
        val r = Math.toRadians(starRa - ra)
        val d = Math.toRadians(starDec)
        val d0 = Math.toRadians(dec)
        val c = sin(d0) * sin(d) + cos(d0) * cos(d) * cos(r)
        val xi = Math.toDegrees(cos(d) * sin(r) / c) * 3600 / scale
        val eta = Math.toDegrees((cos(d0) * sin(d) - sin(d0) * cos(d) * cos(r)) / c) * 3600 / scale
        val x = (width + 1) / 2.0 - xi
        val y = (height + 1) / 2.0 - eta
        return if (x in 1.0..width.toDouble() && y in 1.0..height.toDouble()) x to y else null
    }

    /** Checks that [wcs] puts the image's centre and its top-left corner where they were drawn, within three pixels. */
    fun assertSolvedBy(wcs: TanWcs) {
        assertTrue(wcs.width == width && wcs.height == height, "size ${wcs.width}×${wcs.height}")
        val s = scale / 3600
        val drawn = TanWcs(width, height, ra, dec, (width + 1) / 2.0, (height + 1) / 2.0, -s, 0.0, 0.0, -s)
        for ((x, y) in listOf((width + 1) / 2.0 to (height + 1) / 2.0, 1.0 to 1.0)) {
            val want = drawn.pixelToSky(x, y)!!
            val got = wcs.pixelToSky(x, y)!!
            val offArcsec = hypot((got.ra - want.ra) * cos(Math.toRadians(want.dec)), got.dec - want.dec) * 3600
            assertTrue(offArcsec < 3 * scale, "pixel ($x, $y) off by $offArcsec″")
        }
    }
}
