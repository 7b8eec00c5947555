package com.taldarix.nightfront.app

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * A small, bounded persistent error log for hard-to-reproduce problems.
 * It won't grow without limit: entry writes stop at 1 MB per session
 * ([WriteBudget]) and the file rotates once it passes 4 MB.
 *
 * Two origins: explicit [log] entries, and everything that reaches
 * System.err -- stderr is interposed by [LogStream], which echoes every byte
 * to the console unchanged and appends complete lines to the file -- plus
 * uncaught exceptions, whose stack traces land there via the default handler
 * that [start] chains.
 *
 * [start] is idempotent.
 */
object ErrorLog {

    /**
     * Shared by entry writes, appendText and LogStream so their appends never interleave.
     */
    private val LOCK = Any()

    /** The log file; [rotatedPath] gives its rotated sibling. */
    val logFile: Path get() = Path.of(System.getProperty("user.home"), ".config", "nightfront", "nightfront-err.log")

    fun rotatedPath(path: Path): Path = path.resolveSibling("${path.fileName}.1")

    @Volatile private var started = false
    @Volatile private var logPath: Path? = null

    /**
     * Begins capturing: writes a session header, interposes System.err, and
     * chains the default uncaught-exception handler. Anything that fails here
     * must not stop the app.
     */
    @Synchronized
    fun start(version: String) {
        if (started) return
        // Set before the attempt, so a start that fails part-way is not retried.
        started = true
        runCatching {
            val path = logFile
            logPath = path
            Files.createDirectories(path.parent)
            rotateIfLarge(path)
            appendText(path, "\n=== NightFront $version started ${Instant.now()} ===\n")
            // Captured before setErr so LogStream echoes to the real console; capturing after
            // would make it write into itself.
            val console = System.err
            System.setErr(PrintStream(LogStream(console, path), true, Charsets.UTF_8))
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                onUncaughtException(path, previous, thread, throwable)
            }
        }
    }

    /** Appends one named, timestamped entry -- a no-op unless [start] armed the log. */
    fun log(name: String, message: String, details: String) {
        // Null until start arms the log.
        val path = logPath ?: return
        writeEntry(path, name, message, details)
    }

    /**
     * One entry: a timestamp, the [message] as a one-line header (long
     * messages are collapsed and capped, real detail goes in [details],
     * trimmed to 64 kB), then the indented [details] if any. Draws on
     * [budget]: when it runs out, the entry is replaced by a single plain
     * NightFront note and everything after is dropped. Swallows I/O failures
     * -- the error log must never break the app.
     */
    fun writeEntry(
        path: Path,
        name: String,
        message: String,
        details: String = "",
        instant: Instant = Instant.now(),
        budget: WriteBudget = defaultBudget,
    ) { runCatching {
        val entry = formatEntry(name, message, details, instant)
        synchronized(LOCK) {
            // The budget counts UTF-8 bytes, not characters. The LAST note itself is not charged.
            val text = when (budget.reserve(entry.toByteArray(Charsets.UTF_8).size.toLong())) {
                WriteBudget.WriteResult.DROP -> return
                WriteBudget.WriteResult.WRITE -> entry
                WriteBudget.WriteResult.LAST -> formatEntry(
                    "NightFront",
                    "The error log's budget for entries this session (1 MB) is reached; further entries are not logged until NightFront restarts. Crashes still are.",
                    "",
                    instant,
                )
            }
            Files.createDirectories(path.parent)
            // Rotation happens only here and in start, so stderr lines can push the file past 4 MB
            // in between.
            rotateIfLarge(path)
            Files.writeString(path, text, Charsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        }
    } }

    /** The entry text for [writeEntry]; always ends with a newline. */
    fun formatEntry(
        name: String,
        message: String,
        details: String,
        instant: Instant,
    ): String = buildString {
        // Line breaks and the whitespace around them become one space: "a\n  b" gives "a b".
        val flat = message.replace(Regex("\\s*[\\r\\n]+\\s*"), " ").trim()
        // 399 characters plus the ellipsis keep the header at 400.
        val head = if (flat.length > HEADER_LIMIT) flat.take(HEADER_LIMIT - 1) + "…" else flat
        append("\n--- ").append(instant.truncatedTo(ChronoUnit.SECONDS))
            .append(' ').append(name.trim()).append(": ").append(head).append(" ---\n")
        val body = details.trimEnd()
        if (body.isNotEmpty()) {
            body.take(DETAILS_LIMIT).lineSequence().forEach { append("  ").append(it.trimEnd()).append('\n') }
            if (body.length > DETAILS_LIMIT) {
                // A 70,000-character body logs 65,536 and notes 4464 more.
                append("  … (").append(body.length - DETAILS_LIMIT).append(" more characters not logged)\n")
            }
        }
    }

    /** Moves the file to its rotated sibling once it passes 4 MB. */
    private fun rotateIfLarge(path: Path) { runCatching {
        if (Files.exists(path) && Files.size(path) > 4_194_304L) {
            // Replaces any older rotated file, so only one previous generation is kept.
            Files.move(path, rotatedPath(path), StandardCopyOption.REPLACE_EXISTING)
        }
    } }

    private fun appendText(path: Path, text: String) { runCatching {
        synchronized(LOCK) {
            Files.writeString(path, text, Charsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        }
    } }

    private fun onUncaughtException(
        path: Path,
        previous: Thread.UncaughtExceptionHandler?,
        thread: Thread,
        throwable: Throwable,
    ) {
        runCatching {
            // Bypasses the budget, so crashes are still logged after it is spent.
            appendText(path, "\n--- uncaught on ${thread.name} at ${Instant.now()} ---\n" + throwable.stackTraceToString())
        }
        // Called after the file write so the trace is on disk first; previous may be null.
        runCatching { previous?.uncaughtException(thread, throwable) }
    }

    /** Thread-safe per-session accounting against [limit] (default 1 MB). */
    class WriteBudget(private val limit: Long = 1_048_576) {
        private var used = 0L
        private var spent = false

        /** [WRITE]: fits; [LAST]: doesn't fit, the budget is now spent; [DROP]: budget already spent. */
        enum class WriteResult { WRITE, LAST, DROP }

        @Synchronized
        fun reserve(bytes: Long): WriteResult = when {
            spent -> WriteResult.DROP
            // The first entry that doesn't fit spends the budget for good. With limit 100 and 90
            // used, a 20-byte entry gets LAST and a later 5-byte entry gets DROP.
            used + bytes > limit -> { spent = true; WriteResult.LAST }
            else -> { used += bytes; WriteResult.WRITE }
        }
    }

    /** Shared by all [writeEntry] calls that don't pass their own budget. */
    private val defaultBudget = WriteBudget()

    /**
     * Echoes every written byte to [console] and appends complete lines to
     * [logFile]. Lines finish with a `\n` byte; partial lines wait in a
     * per-thread buffer. File writes share the log's lock.
     */
    class LogStream(private val console: PrintStream, private val logFile: Path) : OutputStream() {
        // Per-thread buffers keep lines from concurrent threads from mixing mid-line.
        private val buffers = ThreadLocal.withInitial { ByteArrayOutputStream() }

        override fun write(b: Int) {
            // The console echo comes before the file path, so it does not depend on the file
            // write.
            console.write(b)
            runCatching {
                val buffer = buffers.get()
                buffer.write(b)
                if (b.toByte() == NEWLINE) flushLines(buffer, buffer.size())
            }
        }

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            console.write(bytes, offset, length)
            runCatching {
                val buffer = buffers.get()
                buffer.write(bytes, offset, length)
                // Scans backward for the last newline in this slice; bytes after it stay buffered
                // as the start of the next line.
                val lastBreak = (offset + length - 1 downTo offset).firstOrNull { bytes[it] == NEWLINE }
                if (lastBreak != null) {
                    // The buffer may already hold an earlier partial line, so the count is
                    // measured from its end. Writing "ab\ncd" (offset 0, length 5) gives lastBreak
                    // 2, so the two trailing bytes "cd" stay behind.
                    flushLines(buffer, buffer.size() - (offset + length - 1 - lastBreak))
                }
            }
        }

        override fun flush() {
            // Writes only this thread's pending partial line.
            runCatching { flushLines(buffers.get(), buffers.get().size()) }
            console.flush()
        }

        /** Writes the first [count] bytes of [stream], sending the remainder back. */
        private fun flushLines(stream: ByteArrayOutputStream, count: Int) {
            if (count <= 0) return
            val content = stream.toByteArray()
            // Reset, then put back the bytes past count, so an unfinished line survives the flush.
            stream.reset()
            if (count < content.size) stream.write(content, count, content.size - count)
            runCatching {
                synchronized(LOCK) {
                    Files.write(logFile, content.copyOf(count), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                }
            }
        }

        private companion object {
            const val NEWLINE = '\n'.code.toByte()
        }
    }

    /** Longest header message of an entry, in characters. */
    private const val HEADER_LIMIT = 400

    /** Most characters of details one entry carries. */
    private const val DETAILS_LIMIT = 64 * 1024
}
