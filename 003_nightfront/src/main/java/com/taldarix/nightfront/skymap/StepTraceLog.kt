package com.taldarix.nightfront.skymap

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path

/** An ordered plain-text trace, built up line by line: values, tailed text blocks and the tails of files.  Its size is capped; once
 *  the cap is reached, one note is appended and further lines are dropped.  Synchronized so several threads may append. */
class StepTraceLog {
    private val trace = StringBuilder()
    private var truncated = false

    /** Append one raw line. */
    fun logLine(line: String) {
        synchronized(this) {
            if (truncated) return
            // The +1 counts the newline. After one line fails to fit, the note is written and
            // every later line is dropped, even short ones. The note itself may push the trace
            // slightly past CAP.
            if (trace.length + line.length + 1 > CAP) {
                trace.append("… (the rest of this step's trace is not logged)\n")

                truncated = true

                return
            }

            trace.append(line.trimEnd())
                .append('\n')
        }
    }

    /** Append one `label: value` line; a null value logs as "none". */
    fun logValue(label: String, value: Any?) = logLine("$label: ${value ?: "none"}")

    /** Append a block under `label:` (or `label: (empty)` for blank text). */
    fun logBlock(label: String, text: String?) {
        val tailed = text?.let { TraceTail.tailLines(it)?.trimEnd() }.orEmpty()

        if (tailed.isEmpty()) {
            logLine("$label: (empty)")

            return
        }

        logLine("$label:")

        tailed.lineSequence().forEach { logLine("  $it") }
    }

    /** Append [lines] under `label:`, indented (or `label: (empty)` when there are none). */
    fun logLines(label: String, lines: List<String>?) = logBlock(label, lines?.joinToString("\n"))

    /** Append a file's tailed contents under `label`, or `label: (not there)` when it isn't on disk. */
    fun logFile(label: String, path: Path) {
        // An I/O failure while reading, such as the file vanishing after the check, is logged as
        // "(not there)", the same as a missing file.
        val text = runCatching {
            if (Files.isRegularFile(path)) {
                TraceTail.readTailOf(path)
            } else {
                null
            }
        }.getOrNull()

        if (text == null) {
            logLine("$label: (not there)")
        } else {
            logBlock(label, text)
        }
    }

    fun getTrace(): String = synchronized(this) { trace.toString() }

    companion object TraceTail {
        /** Cap on the trace's accumulated size. */
        private const val CAP = 49152

        private const val LINES = 200

        private const val BYTES = 16384L

        /// The last lines of a text blob, also capped in length.
        fun tailLines(text: String): String? {
            val all = text.replace("\r\n", "\n").replace('\r', '\n').trimEnd().lines()

            var tail = all.takeLast(LINES).joinToString("\n")

            var truncated = all.size > LINES

            // Lines are capped first, then characters. For example, 200 lines of 100 chars make
            // 20,199 chars, so only the last 16384 are kept and the cut first line is dropped.
            if (tail.length > BYTES) {
                // When the kept text has no newline, substringAfter returns it whole.
                tail = tail.takeLast(BYTES.toInt())
                    .substringAfter('\n')

                truncated = true
            }

            return if (truncated) "… (earlier lines not logged)\n$tail" else tail
        }

        /// Tail of a file: lines from its last 64 KiB.
        private fun readTailOf(path: Path): String? {
            val size = Files.size(path)

            val count = minOf(64 * 1024L, size)

            return Files.newByteChannel(path).use { channel ->
                channel.position(size - count)

                val buffer = ByteBuffer.allocate(count.toInt())

                // A read may return fewer bytes than asked, so this loops until the buffer fills
                // or the channel yields nothing.
                while (buffer.hasRemaining() && channel.read(buffer) > 0) {
                }

                // The byte cut can land inside a multibyte UTF-8 character; decoding turns it into a replacement glyph
                String(buffer.array(), 0, buffer.position(), Charsets.UTF_8)

                // When the file was cut, drop the partial first line
                .let { text -> if (count < size) "… (earlier lines not logged)\n" + text.substringAfter('\n') else text }
            }
        }
    }
}
