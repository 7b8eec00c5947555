/*
 * Reads only the header of a FITS or XISF image file and exposes its keyword values through
 * FitsHeader's text, number and integer accessors. probe reads the first 8 bytes to tell the
 * format apart. "XISF0100" goes to readXisf, and a start of "SIMPLE" goes to readFits, which
 * reuses those 8 bytes as the start of its first block. Both readers keep only the first value of
 * each keyword. Every failure is returned as ProbeResult.Unreadable rather than thrown, and input
 * that runs out gets its own message.
 */
package com.taldarix.nightfront.processing

import java.io.DataInputStream
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path

/**
 * The keywords of one image header (FITS cards, or the FITSKeyword elements of an XISF header),
 * keyed by upper-case keyword, string values without their quotes.
 */
class FitsHeader(val values: Map<String, String>) {
    fun text(key: String): String? = values[key]?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The replace also turns a Fortran-style exponent into one Kotlin can parse: "1.5D3" becomes
     * "1.5E3", which is 1500.0.
     */
    fun double(key: String): Double? = text(key)?.replace('D', 'E')?.toDoubleOrNull()

    /**
     * Rounds half up, so "2.5" gives 3 and "-2.5" gives -2.
     */
    fun int(key: String): Int? = double(key)?.let { Math.round(it).toInt() }

    companion object {
        /**
         * Parses one 80-character card: `KEYWORD = value / comment`. Cards without a value
         * indicator (COMMENT, HISTORY, blank) give null.
         */
        fun parseCard(card: String): Pair<String, String>? {
            // The keyword fills columns 1–8 and the value indicator "= " fills columns 9–10. A
            // card shorter than 10 characters, or one without the indicator, gives no pair.
            if (card.length < 10 || card.substring(8, 10) != "= ") return null
            val key = card.substring(0, 8).trim().uppercase()
            val rest = card.substring(10).trim()
            val value = if (rest.startsWith("'")) {
                // A quote inside a string is written twice.
                val text = StringBuilder()
                var i = 1
                while (i < rest.length) {
                    val c = rest[i]
                    if (c == '\'') {
                        // For example, 'it''s' reads as it's. An unclosed string runs to the end
                        // of the card.
                        if (i + 1 < rest.length && rest[i + 1] == '\'') { text.append('\''); i += 2; continue }
                        break
                    }
                    text.append(c)
                    i++
                }
                text.toString().trimEnd()
            } else {
                // An unquoted value ends at the first slash, so "1.5 / seconds" gives "1.5".
                rest.substringBefore('/').trim()
            }
            return key to value
        }
    }
}

/** What [FitsProbe.probe] found in a file. */
sealed interface ProbeResult {
    data class Readable(val header: FitsHeader) : ProbeResult

    data class Unreadable(val reason: String) : ProbeResult
}

/** Opens a FITS or XISF file and reads its header (the primary header of a FITS file). */
object FitsProbe {
    /**
     * A FITS header is a series of 2880-byte blocks, each holding 36 cards of 80 characters.
     */
    private const val BLOCK = 2880
    private const val CARD = 80

    fun probe(path: Path): ProbeResult = try {
        Files.newInputStream(path).use { raw ->
            val input = DataInputStream(raw.buffered())
            val start = ByteArray(8)
            input.readFully(start)
            val signature = String(start, Charsets.US_ASCII)
            when {
                signature == "XISF0100" -> readXisf(input)
                signature.startsWith("SIMPLE") -> readFits(start, input)
                else -> ProbeResult.Unreadable("not a FITS or XISF file")
            }
        }
    } catch (e: EOFException) {
        ProbeResult.Unreadable("the header ends before its END card")
    } catch (e: Exception) {
        ProbeResult.Unreadable(e.message ?: e::class.simpleName ?: "unreadable")
    }

    private fun readFits(start: ByteArray, input: DataInputStream): ProbeResult {
        val values = LinkedHashMap<String, String>()
        val block = ByteArray(BLOCK)
        start.copyInto(block)
        input.readFully(block, start.size, BLOCK - start.size)
        while (true) {
            for (offset in 0 until BLOCK step CARD) {
                val card = String(block, offset, CARD, Charsets.US_ASCII)
                // Only END followed by blanks ends the header. If the file ends first, readFully
                // throws EOFException, which probe reports as a header with no END card.
                if (card.startsWith("END") && card.substring(3).isBlank()) return ProbeResult.Readable(FitsHeader(values))
                // The first occurrence of a keyword wins, as readers of the primary header expect.
                FitsHeader.parseCard(card)?.let { (key, value) -> values.putIfAbsent(key, value) }
            }
            input.readFully(block)
        }
    }

    private val keyword = Regex("<FITSKeyword\\s+([^>]*?)/?>")
    private val attribute = Regex("(\\w+)=\"([^\"]*)\"")

    private fun readXisf(input: DataInputStream): ProbeResult {
        val lengths = ByteArray(8)
        input.readFully(lengths)
        // Of the 8 bytes read, only the first 4 are used, as a little-endian length of the XML
        // header.
        val length = ByteBuffer.wrap(lengths).order(ByteOrder.LITTLE_ENDIAN).int
        // The length is checked before the array is allocated. The limit, 64 shl 20, is 67,108,864
        // bytes.
        if (length <= 0 || length > 64 shl 20) return ProbeResult.Unreadable("the XISF header length $length is not valid")
        val xml = ByteArray(length)
        input.readFully(xml)
        val values = LinkedHashMap<String, String>()
        // The XML is scanned with patterns rather than parsed, and only double-quoted attribute
        // values are picked up.
        keyword.findAll(String(xml, Charsets.UTF_8)).forEach { element ->
            val attrs = attribute.findAll(element.groupValues[1]).associate { it.groupValues[1] to unescape(it.groupValues[2]) }
            val name = attrs["name"]?.trim()?.uppercase() ?: return@forEach
            val value = attrs["value"]?.trim().orEmpty()
            // A quoted string value loses its quotes and trailing blanks, so "'M31  '" gives
            // "M31".
            values.putIfAbsent(name, if (value.startsWith("'")) value.removePrefix("'").removeSuffix("'").trimEnd() else value)
        }
        return ProbeResult.Readable(FitsHeader(values))
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
     */
    private fun unescape(text: String): String =
        text.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
}
