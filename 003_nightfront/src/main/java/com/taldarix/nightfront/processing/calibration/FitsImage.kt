/*
 * Reads and writes single-plane FITS images held as doubles in ADU, and averages several images
 * pixel by pixel. read parses the 80-character header cards up to END and keeps each card whose
 * key is not a layout key. It then decodes big-endian samples through BZERO and BSCALE. write
 * rebuilds the layout cards, appends the kept cards, and pads both header and data to 2880-byte
 * blocks, so a read-then-written image carries each layout key once.
 */
package com.taldarix.nightfront.processing.calibration

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path

/** A one-plane FITS image in ADU, with the header cards that are not about its layout. */
class FitsImage(val width: Int, val height: Int, val pixels: DoubleArray, val cards: List<String>) {
    /** Writes the image as 16-bit integers, or as 32-bit floats when not [integer]. */
    fun write(path: Path, integer: Boolean) {
        // Integer output stores each value minus 32768 as a signed short and writes BZERO 32768. A
        // pixel of 40000 is stored as 7232 and read back as 32768 + 7232 = 40000.
        val layout = listOf("SIMPLE  =                    T", "BITPIX  = %20d".format(if (integer) 16 else -32),
            "NAXIS   =                    2", "NAXIS1  = %20d".format(width), "NAXIS2  = %20d".format(height)) +
            (if (integer) listOf("BZERO   =                32768") else emptyList())
        // Each card is cut or padded to exactly 80 characters, and the header is then space-padded
        // to a whole 2880-byte block of 36 cards.
        val header = StringBuilder((layout + cards + "END").joinToString("") { it.padEnd(80).take(80) })
        while (header.length % 2880 != 0) header.append(' ')
        val bytes = pixels.size * (if (integer) 2 else 4)
        // The data is rounded up to whole blocks too: 100×100 pixels at 16 bits is 20000 bytes,
        // allocated as 7 × 2880 = 20160 with the tail left zero.
        val data = ByteBuffer.allocate((bytes + 2879) / 2880 * 2880)
        // Integer values are rounded and clamped to 0..65535 before the offset, so negatives
        // become 0; float output keeps the value unclamped.
        for (v in pixels) if (integer) data.putShort((Math.round(v).coerceIn(0, 65535) - 32768).toShort()) else data.putFloat(v.toFloat())
        Files.createDirectories(path.toAbsolutePath().parent)
        Files.write(path, header.toString().toByteArray(Charsets.US_ASCII) + data.array())
    }

    companion object {
        /** The pixel-wise mean of the images at [paths], with the first one's header; null when they differ in size. */
        fun mean(paths: List<Path>): FitsImage? {
            val images = paths.map(::read)
            // mean needs at least one path, since first() throws on an empty list; every image is
            // read fully into memory before the size check.
            val first = images.first()
            if (images.any { it.width != first.width || it.height != first.height }) return null
            return FitsImage(first.width, first.height, DoubleArray(first.pixels.size) { i -> images.sumOf { it.pixels[i] } / images.size }, first.cards)
        }

        private val layoutKeys = setOf("SIMPLE", "BITPIX", "NAXIS", "NAXIS1", "NAXIS2", "NAXIS3", "BZERO", "BSCALE", "EXTEND", "END")

        /** Reads the first plane of a FITS image (BITPIX 8, 16, 32, -32 or -64). */
        fun read(path: Path): FitsImage {
            val bytes = Files.readAllBytes(path)
            val values = HashMap<String, String>()
            val cards = ArrayList<String>()
            var offset = 0
            while (true) {
                require(offset + 80 <= bytes.size) { "${path.fileName} has no END card" }
                val card = String(bytes, offset, 80, Charsets.US_ASCII)
                offset += 80
                val key = card.take(8).trim()
                if (key == "END") break
                if (card.length > 9 && card[8] == '=') values[key] = card.substring(10).substringBefore('/').trim()
                if (key !in layoutKeys && key.isNotEmpty()) cards += card.trimEnd()
            }
            // Pixel data starts at the next 2880-byte boundary after the END card.
            offset = (offset + 2879) / 2880 * 2880
            val bitpix = values["BITPIX"]?.toInt() ?: error("${path.fileName} states no BITPIX")
            val width = values["NAXIS1"]?.toInt() ?: error("${path.fileName} is not an image")
            // With no NAXIS2 the image is read as a single row, and any planes after the first are
            // never read.
            val height = values["NAXIS2"]?.toInt() ?: 1
            val zero = values["BZERO"]?.toDouble() ?: 0.0
            val scale = values["BSCALE"]?.toDouble() ?: 1.0
            val buffer = ByteBuffer.wrap(bytes)
            val pixels = DoubleArray(width * height) { i ->
                val raw = when (bitpix) {
                    8 -> (bytes[offset + i].toInt() and 0xff).toDouble()
                    16 -> buffer.getShort(offset + 2 * i).toDouble()
                    32 -> buffer.getInt(offset + 4 * i).toDouble()
                    -32 -> buffer.getFloat(offset + 4 * i).toDouble()
                    -64 -> buffer.getDouble(offset + 8 * i)
                    else -> error("${path.fileName}: BITPIX $bitpix is not read")
                }
                zero + scale * raw
            }
            return FitsImage(width, height, pixels, cards)
        }
    }
}
