package com.taldarix.nightfront.skymap

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Finds the centroid of a star near a sky position: a Gaussian-weighted fit on the background-subtracted image, iterated from the
 *  brightest pixel inside the search radius.  Returns null when no star-like signal is found or the fit does not settle nearby. */
object StarCentroider {
    /** Recentered position, or null when no star-like signal sits near (raDeg, decDeg).  [radiusPx] bounds the search, and the
     *  iterated centroid may not travel further than that plus twice the estimated star width from the brightest pixel. */
    fun findCentroid(grid: PixelGrid, raDeg: Double, decDeg: Double, radiusPx: Double): Pair<Double, Double>? {
        val (cx, cy) = grid.skyToPixel(raDeg, decDeg)

        // Robust background: median, MAD-derived sigma (consistent with gaussian noise)
        val sorted = grid.values.copyOf().let {
            it.sort()
            it
        }

        // An empty grid throws here. For an even count, this takes the upper middle value.
        val median = sorted[sorted.size / 2].toDouble()

        val sigma = sorted.map { abs(it - median) }
            .sorted()
            .let {
                // 1.4826 scales the MAD to a Gaussian sigma. The floor keeps sigma above zero on
                // flat or quantized images: with a median of 1000 it is 1.0, so a tiny bump cannot
                // pass the 5-sigma test.
                max(1.4826 * it[it.size / 2], 1e-3 * max(1.0, abs(median)))
            }

        // The brightest pixel inside the search radius
        var seedX = -1

        var seedY = -1

        var peak = Double.NEGATIVE_INFINITY

        for (py in 0 until grid.height) {
            for (px in 0 until grid.width) {
                if (hypot(px - cx, py - cy) > radiusPx) {
                    continue
                }

                val value = grid.valueAt(px, py)

                if (value > peak) {
                    peak = value
                    seedX = px
                    seedY = py
                }
            }
        }

        // No star: the brightest pixel within the radius is barely above the noise floor
        if (seedX < 0 || peak - median < 5.0 * sigma) {
            // seedX stays -1 when no pixel lies within the radius, for example when the position
            // is off the image.
            return null
        }

        val psfSigma = estimateSigma(grid, seedX, seedY, median)

        var x = seedX.toDouble()
        var y = seedY.toDouble()

        val window = 4.0 * psfSigma

        for (iteration in 0 until 100) {
            var total = 0.0
            var wx = 0.0
            var wy = 0.0

            val x0 = max(0, (x - window).toInt() - 1)
            val x1 = min(grid.width - 1, (x + window).toInt() + 1)
            val y0 = max(0, (y - window).toInt() - 1)
            val y1 = min(grid.height - 1, (y + window).toInt() + 1)

            for (py in y0..y1) {
                val dy = py - y

                for (px in x0..x1) {
                    val dx = px - x

                    if (dx * dx + dy * dy > window * window) {
                        continue
                    }

                    val weight = (grid.valueAt(px, py) - median) * exp(-(dx * dx + dy * dy) / (2.0 * psfSigma * psfSigma))

                    total += weight

                    wx += weight * dx
                    wy += weight * dy
                }
            }

            // This also rejects a NaN total.
            if (!(total > 0.0)) {
                return null
            }

            // For a Gaussian star weighted by a Gaussian of the same width, the weighted mean
            // lands halfway between the guess and the star. Doubling the offset reaches the star
            // in one step.
            val stepX = 2.0 * wx / total
            val stepY = 2.0 * wy / total

            x += stepX
            y += stepY

            if (hypot(x - seedX, y - seedY) > radiusPx + 2.0 * psfSigma) {
                return null
            }

            // If the steps never settle, the position after 100 iterations is returned.
            if (hypot(stepX, stepY) < 1e-5) {
                break
            }
        }

        return grid.pixelAt(x, y)
    }

    /** Second-moment width estimate from a small neighborhood around the seed. */
    private fun estimateSigma(grid: PixelGrid, seedX: Int, seedY: Int, median: Double): Double {
        var weight = 0.0
        var moment = 0.0

        for (py in max(0, seedY - 5)..min(grid.height - 1, seedY + 5)) {
            for (px in max(0, seedX - 5)..min(grid.width - 1, seedX + 5)) {
                val r2 = (px - seedX).let { it * it } + (py - seedY).toDouble().let { it * it }

                if (r2 > 25.0) {
                    continue
                }

                val value = max(0.0, grid.valueAt(px, py) - median)

                weight += value
                moment += value * r2
            }
        }

        if (!(weight > 0.0)) {
            return 1.5
        }

        // A 2D Gaussian has a mean r² of 2σ², hence the halving. The clamp keeps the fit window
        // between 4 and 16 px.
        return sqrt(moment / weight / 2.0).coerceIn(1.0, 4.0)
    }
}
