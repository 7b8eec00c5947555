package com.taldarix.nightfront.skymap

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream

/** A star catalog: parallel arrays of position in degrees and magnitude, plus a B-V color index that is NaN where the file has
 *  no value. */
class StarCatalog(
    val raDeg: FloatArray,
    val decDeg: FloatArray,
    val mag: FloatArray,
    private val bv: FloatArray
) {
    val starCount: Int get() = raDeg.size

    companion object Loader {
        // The magic prefix and the fixed-point scales of the star file
        private const val MAGIC = "NFST"

        private const val MAG_SCALE = 100.0 // int16  magnitude*100
        private const val COLOR_SCALE = 1000.0 // int16  B-V*1000
        private const val COLOR_UNSET: Short = Short.MIN_VALUE // "no color" sentinel

        /** The catalog bundled as the resource /skymap/stars.bin, or null if the resource is missing. */
        fun loadBundled(): StarCatalog? = SkymapResources::class.java.getResourceAsStream(Bundled)
            ?.use { read(it) }

        private const val Bundled = "/skymap/stars.bin"

        fun read(stream: InputStream): StarCatalog {
            // Only unbuffered streams are wrapped, so two buffers are never stacked.
            val input = if (stream is BufferedInputStream) {
                stream
            } else {
                BufferedInputStream(stream)
            }.let(::DataInputStream)

            val magic = ByteArray(4)

            input.readFully(magic)

            require(String(magic, Charsets.US_ASCII) == MAGIC) { "not a star file" }

            // DataInputStream reads big-endian. Each star then takes 12 bytes: two floats and two
            // int16s. A negative count throws when the arrays are allocated, and a short file
            // throws EOFException.
            val count = input.readInt()

            val ra = FloatArray(count)

            val dec = FloatArray(count)

            val mag = FloatArray(count)

            val color = FloatArray(count)

            for (i in 0 until count) {
                ra[i] = input.readFloat()
                dec[i] = input.readFloat()
                // A stored 650 reads as magnitude 6.5.
                mag[i] = input.readShort() / MAG_SCALE.toFloat()

                val ci = input.readShort()

                // The sentinel -32768 becomes NaN, so real colors span ±32.767. A stored -123
                // reads as -0.123.
                color[i] = if (ci == COLOR_UNSET) Float.NaN else ci / COLOR_SCALE.toFloat()
            }

            return StarCatalog(ra, dec, mag, color)
        }
    }
}
