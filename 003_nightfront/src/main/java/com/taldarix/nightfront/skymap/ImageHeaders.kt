package com.taldarix.nightfront.skymap

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.cos
import kotlin.math.sin

/** Reads the WCS of FITS-style headers (FITS files, .wcs files, solvers' answers). */
object ImageHeaders {
    /** A FITS number: spaces, optional quotes and a `D` exponent allowed; null for anything else. */
    fun parseDouble(text: String): Double? =
        text.trim().trim('\'').trim().replace('D', 'E').replace('d', 'e').toDoubleOrNull()?.takeIf { it.isFinite() }

    /**
     * Reads the WCS in the header [text]: 80-character cards, with or without line breaks.
     * [width]×[height] is the size of the image the header describes, used when the header names none.
     */
    fun parse(text: String, order: ImageRowOrder, width: Int, height: Int): ReadResult =
        read(cards(text), order, width, height, hasAnswer = false)

    /** The keyword map of header [text]: unquoted, trimmed values; the first of a repeated key wins. */
    private fun cards(text: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (card in text.lines().flatMap { it.chunked(80) }) {
            val key = card.take(8).trim()
            if (key == "END") break
            if (key.isEmpty() || card.length < 10 || card[8] != '=') continue
            map.putIfAbsent(key, cardValue(card.substring(10)))
        }
        return map
    }

    /** The first header of a FITS file (or of a .wcs file, a header-only FITS file); null when it is none. */
    fun readFits(path: Path): Map<String, String>? = runCatching {
        Files.newInputStream(path).use { input ->
            val header = StringBuilder()
            val block = ByteArray(2880)
            while (header.length < 2880 * 100) {
                if (input.readNBytes(block, 0, block.size) < 80) break
                val text = String(block, Charsets.ISO_8859_1)
                header.append(text)
                if (text.chunked(80).any { it.take(8).trim() == "END" }) break
            }
            header.takeIf { it.startsWith("SIMPLE  =") }?.let { cards(it.toString()) }
        }
    }.getOrNull()

    fun readWcsFile(path: Path): Map<String, String>? = readFits(path)

    /** The FITS keywords of an XISF file, with NAXIS1/2 from its image geometry when absent. */
    fun readXisf(path: Path): Map<String, String>? = runCatching {
        Files.newInputStream(path).use { input ->
            val head = input.readNBytes(16)
            if (String(head, 0, 8, Charsets.US_ASCII) != "XISF0100") return null
            val length = ByteBuffer.wrap(head, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int
            val xml = String(input.readNBytes(length), Charsets.UTF_8)
            val map = LinkedHashMap<String, String>()
            Regex("<FITSKeyword\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"").findAll(xml).forEach {
                map.putIfAbsent(it.groupValues[1].trim(), it.groupValues[2].replace("&apos;", "'").trim().trim('\'').trim())
            }
            Regex("<Image[^>]*geometry=\"(\\d+):(\\d+)").find(xml)?.let {
                map.putIfAbsent("NAXIS1", it.groupValues[1])
                map.putIfAbsent("NAXIS2", it.groupValues[2])
            }
            map
        }
    }.getOrNull()

    /** A .wcs header's image size (IMAGEW, IMAGEH). */
    fun wcsSize(map: Map<String, String>): Pair<Int, Int>? {
        val width = map["IMAGEW"]?.let(::parseDouble)?.toInt() ?: return null
        val height = map["IMAGEH"]?.let(::parseDouble)?.toInt() ?: return null
        return width to height
    }

    fun readFitsImage(path: Path, order: ImageRowOrder, width: Int, height: Int): ReadResult? =
        readFits(path)?.let { read(it, order, width, height, hasAnswer = false) }

    fun readXisfImage(path: Path, order: ImageRowOrder, width: Int, height: Int): ReadResult? =
        readXisf(path)?.let { read(it, order, width, height, hasAnswer = false) }

    /** A .wcs file read with FITS rows (bottom up); null when it is unreadable. */
    fun readWcsImage(path: Path, width: Int, height: Int): ReadResult? =
        readWcsImageOrdered(path, ImageRowOrder.BOTTOM_UP, width, height)

    fun readWcsImageOrdered(path: Path, order: ImageRowOrder, width: Int, height: Int): ReadResult? =
        readWcsFile(path)?.let { read(it, order, width, height, hasAnswer = false) }

    /** A card's value: a quoted string without its quotes, or the text before the comment. */
    private fun cardValue(raw: String): String {
        val text = raw.trim()
        if (!text.startsWith("'")) return text.substringBefore('/').trim()
        val end = text.indexOf('\'', 1).takeIf { it > 0 } ?: text.length
        return text.substring(1, end).trim()
    }

    /**
     * Reads a TAN WCS from header [headers] (CTYPE, CRVAL, CRPIX and CD or CDELT/CROTA2; SIP terms
     * ignored) whose pixel y runs as [rowOrder] says. The image size comes from the header's
     * NAXIS1/2 or IMAGEW/H, else [imageWidth]×[imageHeight]; with [hasAnswer] (a solver's answer
     * for that image) always from the given size.
     */
    fun read(headers: Map<String, String>, rowOrder: ImageRowOrder, imageWidth: Int, imageHeight: Int,
             hasAnswer: Boolean): ReadResult {
        fun number(key: String) = headers[key]?.let(::parseDouble)
        val ctype1 = headers["CTYPE1"]?.trim('\'', ' ').orEmpty()
        val ctype2 = headers["CTYPE2"]?.trim('\'', ' ').orEmpty()
        if (!ctype1.startsWith("RA---TAN") || !ctype2.startsWith("DEC--TAN")) {
            return ReadResult.Failure("the projection is not RA---TAN/DEC--TAN (CTYPE1 '$ctype1', CTYPE2 '$ctype2')")
        }
        val crval1 = number("CRVAL1") ?: return ReadResult.Failure("CRVAL1 is missing")
        val crval2 = number("CRVAL2") ?: return ReadResult.Failure("CRVAL2 is missing")
        val crpix1 = number("CRPIX1") ?: return ReadResult.Failure("CRPIX1 is missing")
        val crpix2 = number("CRPIX2") ?: return ReadResult.Failure("CRPIX2 is missing")
        var cd = listOf("CD1_1", "CD1_2", "CD2_1", "CD2_2").map(::number)
        if (cd.any { it == null }) {
            val cdelt1 = number("CDELT1") ?: return ReadResult.Failure("neither a CD matrix nor CDELT1/2")
            val cdelt2 = number("CDELT2") ?: return ReadResult.Failure("neither a CD matrix nor CDELT1/2")
            val rho = Math.toRadians(number("CROTA2") ?: 0.0)
            cd = listOf(cdelt1 * cos(rho), -cdelt2 * sin(rho), cdelt1 * sin(rho), cdelt2 * cos(rho))
        }
        var (cd11, cd12, cd21, cd22) = cd.map { it!! }
        if (cd11 * cd22 - cd12 * cd21 == 0.0) return ReadResult.Failure("the CD matrix is singular")
        val width = (if (hasAnswer) null else (number("NAXIS1") ?: number("IMAGEW"))?.toInt()) ?: imageWidth
        val height = (if (hasAnswer) null else (number("NAXIS2") ?: number("IMAGEH"))?.toInt()) ?: imageHeight
        var y0 = crpix2
        if (rowOrder == ImageRowOrder.BOTTOM_UP) {
            // Header row 1 is the image's bottom row: y' = H + 1 − y.
            y0 = height + 1 - crpix2
            cd12 = -cd12
            cd22 = -cd22
        }
        val wcs = TanWcs(width, height, crval1, crval2, crpix1, y0, cd11, cd12, cd21, cd22)
        // North up and east left in display pixels (y down) has a positive determinant.
        return ReadResult.Success(wcs, flipped = cd11 * cd22 - cd12 * cd21 < 0)
    }
}
