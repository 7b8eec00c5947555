package com.taldarix.nightfront.app

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import kotlin.time.Duration.Companion.minutes

/**
 * Installs the crash-log forwarding hooks. A second call is a no-op.
 *
 * Two capture paths feed the same pipeline, and both fail soft so a logging fault never takes the app down:
 * [LogForwarder] handles warnings and errors logged through the app's logging library, and Log4j2
 * ([CrashLogAppender], attached in [attachAppender]) handles Log4j2 warnings. Both route through
 * [forwardToWriter] into [ErrorLog.log].
 */
public object CrashLogger {
    @Volatile
    private var installed = false

    @Synchronized
    public fun install() {
        // The flag is set before either hook runs, so a hook that throws is not retried by a later
        // call.
        if (installed) return
        installed = true
        // One throttle serves both capture paths, so the repeat window and the write cap count
        // their entries together.
        val throttle = WriteThrottle()
        val writer = ::forwardToWriter
        // Each hook is wrapped on its own, so if the first one fails the Log4j2 appender is still
        // attached.
        runCatching { Logger.addLogWriter(LogForwarder(writer, throttle)) }
        runCatching { attachAppender(writer, throttle) }
    }

    /**
     * Attaches a [CrashLogAppender] to the root logger of the shared Log4j2 context. When the root's level
     * is less verbose than WARN, it is lowered to WARN so events reach the appender; when the root is
     * already WARN or finer it is left untouched.
     */
    internal fun attachAppender(
        writer: (tag: String, title: String, detail: String) -> Unit,
        throttle: WriteThrottle,
        appenderName: String = "NightFrontCrashLog",
    ) {
        val context = LoggerContext.getContext(false)
        val config = context.configuration
        val appender = CrashLogAppender(writer, throttle, appenderName)
        appender.start()
        config.addAppender(appender)
        val root = config.rootLogger
        val rootLevel = root.level
        // In Log4j2 a lower intLevel is less verbose (ERROR is 200, WARN is 300), so this catches
        // ERROR, FATAL, OFF and an unset level.
        if (rootLevel == null || rootLevel.intLevel() < Level.WARN.intLevel()) {
            // re-add the root's prior appenders so that lowering the root to WARN does not make them more verbose
            val refLevels = (root.appenderRefs ?: emptyList()).associate { it.ref to it.level }
            // The loop works on a copy because it removes and re-adds appenders on the root.
            for ((name, existing) in root.appenders.toMap()) {
                // An appender already attached under this name is not re-added.
                if (name == appenderName) continue
                // the more severe of the root's own level (ERROR when unset) and the appender ref's level
                val refLevel =
                    listOfNotNull(rootLevel ?: Level.ERROR, refLevels[name])
                        .minByOrNull { it.intLevel() }
                // For example, a root at ERROR with a ref at WARN re-adds the appender at ERROR,
                // so it still sees only ERROR once the root drops to WARN.
                root.removeAppender(name)
                root.addAppender(existing, refLevel, null)
            }
            root.level = Level.WARN
        }
        root.addAppender(appender, Level.WARN, null)
        // Loggers that already exist only pick up the changed configuration after this call.
        context.updateLoggers()
    }

    /** `Error` or `Warning`, followed by [detail] when it is not blank. */
    internal fun formatHeader(
        isError: Boolean,
        detail: String?,
    ): String {
        val label = if (isError) "Error" else "Warning"
        // For example, (true, "  net ") gives "Error net", and (false, null) or a blank detail
        // gives "Warning".
        return label + (detail?.trim()?.takeIf { it.isNotEmpty() }?.let { " $it" } ?: "")
    }

    /** First line becomes the title (the synopsis); the remaining message lines and the stack form the description. */
    internal fun splitMessage(
        message: String,
        throwable: Throwable?,
    ): Pair<String, String> {
        val lines = message.trim().lines()
        // A blank message falls back to the throwable's toString(), and to "" when there is no
        // throwable.
        val first = lines.firstOrNull()?.ifEmpty { null }
        val title = first ?: throwable?.toString() ?: ""
        val detail =
            buildString {
                lines.drop(1).joinToString("\n").trim().takeIf { it.isNotEmpty() }?.let {
                    appendLine(it)
                }
                throwable?.let { append(it.stackTraceToString()) }
            }
        return title to detail
    }

    private fun forwardToWriter(
        tag: String,
        title: String,
        detail: String,
    ) {
        ErrorLog.log(name = tag, message = title, details = detail)
    }

    /**
     * Capture path for the app's logging library: WARN and above only. Each record becomes one
     * [ErrorLog.log] entry: header `Warning <tag>`/`Error <tag>`, message first line as title,
     * the following lines and the stack form the description.
     */
    internal class LogForwarder(
        private val writer: (tag: String, title: String, detail: String) -> Unit,
        private val throttle: WriteThrottle,
    ) : LogWriter() {
        override fun isLoggable(
            loggerName: String,
            level: Severity,
        ): Boolean = level >= Severity.Warn

        override fun log(
            level: Severity,
            message: String,
            loggerName: String,
            throwable: Throwable?,
        ) {
            runCatching {
                if (level < Severity.Warn) return
                val header = formatHeader(level >= Severity.Error, loggerName)
                val (title, detail) = splitMessage(message, throwable)
                // The key is header plus title, so the same logger, level and first line count as
                // a repeat even when the stack differs.
                when (throttle.admit("$header|$title")) {
                    WriteThrottle.Decision.WRITE -> writer(header, title, detail)
                    WriteThrottle.Decision.LAST ->
                        writer("NightFront", WriteThrottle.LAST_MESSAGE, "")
                    WriteThrottle.Decision.DROP -> {}
                }
            }
        }
    }

    /**
     * Suppresses repeats (one key within ten minutes) and caps the session write count.
     * Thread-safe: [admit] is synchronized.
     */
    internal class WriteThrottle(
        private val clock: () -> Long = System::nanoTime, // nanosecond clock
    ) {
        private val lastWritten = HashMap<String, Long>()
        private var writeCount = 0

        /** WRITE the entry; LAST once as the cap is crossed (a closing line lands, then silence); DROP beyond. */
        @Synchronized
        internal fun admit(key: String): Decision {
            // With MAX_WRITES 500: 500 calls return WRITE, the next returns LAST, and every later
            // call returns DROP. Dropped repeats do not count toward the cap.
            if (writeCount > MAX_WRITES) return Decision.DROP
            if (writeCount == MAX_WRITES) {
                writeCount++ // the cap: write exactly one closing line, then silence
                return Decision.LAST
            }
            val now = clock()
            val last = lastWritten[key]
            // The times are compared by difference, which stays correct across a nanoTime
            // wraparound.
            if (last != null && now - last < DEDUP_WINDOW_NANOS) return Decision.DROP
            // Clearing forgets every window, so a repeat may be written again right after this.
            if (lastWritten.size >= MAX_DEDUP_KEYS) lastWritten.clear() // bound the map
            lastWritten[key] = now
            writeCount++
            return Decision.WRITE
        }

        internal enum class Decision { WRITE, LAST, DROP }

        companion object {
            const val MAX_WRITES = 500
            const val MAX_DEDUP_KEYS = 2_000
            val DEDUP_WINDOW_NANOS: Long = 10.minutes.inWholeNanoseconds

            const val LAST_MESSAGE =
                "Further warnings are not logged this session (more than $MAX_WRITES)."
        }
    }

    /**
     * Routes Log4j2 events into the same [forwardToWriter] sink as [LogForwarder], at WARN and above only.
     */
    private class CrashLogAppender(
        private val writer: (tag: String, title: String, detail: String) -> Unit,
        private val throttle: WriteThrottle,
        name: String,
    ) : AbstractAppender(name, null, null, true, Property.EMPTY_ARRAY) {
        override fun append(event: LogEvent) {
            runCatching { // a logging fault must not reach the caller
                // This is true for WARN, ERROR and FATAL.
                if (!event.level.isMoreSpecificThan(Level.WARN)) return
                val header =
                    formatHeader(event.level.isMoreSpecificThan(Level.ERROR), event.loggerName)
                val (title, detail) = splitMessage(event.message?.formattedMessage ?: "", event.thrown)
                when (throttle.admit("$header|$title")) {
                    WriteThrottle.Decision.WRITE -> writer(header, title, detail)
                    WriteThrottle.Decision.LAST ->
                        writer("NightFront", WriteThrottle.LAST_MESSAGE, "")
                    WriteThrottle.Decision.DROP -> {}
                }
            }
        }
    }
}
