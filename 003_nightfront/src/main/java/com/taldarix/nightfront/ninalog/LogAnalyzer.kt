package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.stacking.AnalysisSettings
import kotlinx.coroutines.CancellationException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.name

/** Bytes read out of a total, and the cancel flag the analyzer polls; written and read from different threads. */
class ProgressReporter(initialTotal: Long) {
    private val total = AtomicLong(initialTotal)
    private val done = AtomicLong(0)
    private val cancelled = AtomicBoolean(false)

    fun setTotal(bytes: Long) = total.set(bytes)
    fun advance(bytes: Long) { done.addAndGet(bytes) }
    fun fraction(): Double = total.get().let { if (it <= 0) 0.0 else (done.get().toDouble() / it).coerceIn(0.0, 1.0) }
    fun progress(): Double = fraction()
    fun cancel() = cancelled.set(true)
    fun isCancelled(): Boolean = cancelled.get()
    fun complete() = done.set(total.get())
}

/** The PHD2 guide-log folder and the nights whose guide logs are read (null: every night analyzed). */
data class OutputTarget(val path: Path, val dates: Set<LocalDate>?)

/** The overheads read from a NINA log: what starts one and what ends it (matched on the message column). */
enum class Overhead(val label: String, val start: Regex, val end: Regex) {
    SLEW("slews", Regex("(?i)^slewing|slew started"), Regex("(?i)slew (complete|completed|finished)")),
    AUTOFOCUS("autofocus", Regex("(?i)starting auto ?focus"), Regex("(?i)auto ?focus (complete|completed|finished|failed)")),
    FLIP("meridian flips", Regex("(?i)meridian flip.*(start|initiat)"), Regex("(?i)meridian flip.*(complete|finish|fail)")),
    DITHER("dithers", Regex("(?i)^dither"), Regex("(?i)settl(ed|ing done|e done)")),
    GUIDING("guiding starts", Regex("(?i)start(ing)? guid"), Regex("(?i)guiding (started|resumed)")),
}

/** One night of the report: light exposure, each overhead's time and count, PHD2 guiding, and the files that could not be read. */
data class NightReport(
    val date: LocalDate,
    val files: List<Path>,
    val exposureSeconds: Double,
    val exposures: Int,
    val overheadSeconds: Map<Overhead, Double>,
    val overheadCounts: Map<Overhead, Int>,
    val guidedSeconds: Double,
    val unreadable: List<String>,
) {
    val totalOverhead: Double get() = overheadSeconds.values.sum()
}

/** What an analysis found. */
class AnalysisResult(
    val nights: List<NightReport>,
    val outputTarget: OutputTarget?,
    val planFiles: List<Path>,
    val sampleCount: Int,
) {
    /** The report: each night's exposure and overheads, then the overhead statistics. */
    fun reportText(): String = buildString {
        appendLine("NINA night-log analysis: ${nights.size} night" + if (nights.size == 1) "" else "s")
        for (n in nights) {
            appendLine()
            appendLine("${n.date}: ${n.exposures} exposures, ${hours(n.exposureSeconds)} exposure, ${hours(n.totalOverhead)} overhead")
            for (o in Overhead.entries) {
                appendLine("  ${o.label}: ${n.overheadCounts[o] ?: 0}, ${minutes(n.overheadSeconds[o] ?: 0.0)}")
            }
            if (outputTarget != null) appendLine("  PHD2 guiding: ${hours(n.guidedSeconds)}")
            n.unreadable.forEach { appendLine("  could not read $it") }
        }
        val exposure = nights.sumOf { it.exposureSeconds }
        val overhead = nights.sumOf { it.totalOverhead }
        appendLine()
        appendLine("Overhead statistics")
        for (o in Overhead.entries) {
            val count = nights.sumOf { it.overheadCounts[o] ?: 0 }
            val seconds = nights.sumOf { it.overheadSeconds[o] ?: 0.0 }
            val mean = if (count == 0) "" else ", %.0f s each".format(seconds / count)
            appendLine("  ${o.label}: $count, ${minutes(seconds)}$mean, ${percent(seconds, exposure + overhead)} of the night")
        }
        appendLine("  all overheads: ${hours(overhead)}, ${percent(overhead, exposure + overhead)} of exposure plus overheads")
        if (planFiles.isNotEmpty()) appendLine("Plan files: " + planFiles.joinToString { it.name })
        if (sampleCount > 0) appendLine("Samples in the store: $sampleCount")
    }

    private fun hours(s: Double) = "%.2f h".format(s / 3600)
    private fun minutes(s: Double) = "%.1f min".format(s / 60)
    private fun percent(part: Double, whole: Double) = if (whole <= 0) "0%" else "%.1f%%".format(100 * part / whole)
}

/** Reads NINA night logs (`time|LEVEL|Source|Member|Line|Message` lines) and PHD2 guide logs. */
object LogAnalyzer {
    private val exposure = Regex("(?i)starting exposure.*?exposure time:\\s*([0-9.]+)\\s*s")
    private val guidingBegins = Regex("^Guiding Begins at (\\S+ \\S+)")
    private val guidingEnds = Regex("^Guiding Ends at (\\S+ \\S+)")

    /**
     * Reads every log file of [settings], advancing [reporter] by the bytes of each file; throws
     * [CancellationException] once the reporter is cancelled. A file that cannot be read is named
     * in its night's report and the rest goes on.
     */
    fun analyze(settings: AnalysisSettings, reporter: ProgressReporter): AnalysisResult {
        val target = settings.outputTarget
        val guided = target?.let { guidedSeconds(it) } ?: emptyMap()
        val nights = NightSummaryFormatter.entriesFor(settings.logFiles).map { entry ->
            val tally = Tally()
            val unreadable = mutableListOf<String>()
            for (file in entry.files) {
                if (reporter.isCancelled()) throw CancellationException("log analysis cancelled")
                // Progress goes by line (as bytes of ASCII text), the rest of the file's size at its end.
                var counted = 0L
                try {
                    Files.newBufferedReader(file).useLines { lines ->
                        lines.forEach { line ->
                            if (reporter.isCancelled()) throw CancellationException("log analysis cancelled")
                            tally.read(line)
                            reporter.advance(line.length + 1L)
                            counted += line.length + 1L
                        }
                    }
                } catch (e: java.io.IOException) {
                    unreadable += "${file.name} (${e.message ?: e::class.simpleName})"
                }
                reporter.advance((runCatching { Files.size(file) }.getOrDefault(0L) - counted).coerceAtLeast(0L))
            }
            NightReport(entry.date, entry.files, tally.exposureSeconds, tally.exposures, tally.seconds, tally.counts, guided[entry.date] ?: 0.0, unreadable)
        }
        return AnalysisResult(nights, target, settings.planFiles, settings.samples.size)
    }

    /** The time stamp of a NINA log line, or null for any other line. */
    fun lineTime(line: String?): LocalDateTime? =
        line?.substringBefore('|', "")?.takeIf { it.isNotEmpty() }?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }

    /** PHD2 guiding time per night, from the `Guiding Begins at` / `Guiding Ends at` lines of the guide logs. */
    private fun guidedSeconds(target: OutputTarget): Map<LocalDate, Double> {
        val result = HashMap<LocalDate, Double>()
        for ((file, night) in FileNamer.guideLogs(target.path, target.dates)) {
            var begun: LocalDateTime? = null
            runCatching {
                Files.readAllLines(file).forEach { line ->
                    guidingBegins.find(line)?.let { begun = phd2Time(it.groupValues[1]) }
                    guidingEnds.find(line)?.let { m ->
                        val start = begun
                        val end = phd2Time(m.groupValues[1])
                        if (start != null && end != null) result.merge(night, Duration.between(start, end).toMillis() / 1000.0, Double::plus)
                        begun = null
                    }
                }
            }
        }
        return result
    }

    private fun phd2Time(text: String): LocalDateTime? = runCatching { LocalDateTime.parse(text.replace(' ', 'T')) }.getOrNull()

    /** Running totals of one night. */
    private class Tally {
        var exposureSeconds = 0.0
        var exposures = 0
        val seconds = LinkedHashMap<Overhead, Double>()
        val counts = LinkedHashMap<Overhead, Int>()
        private val open = HashMap<Overhead, LocalDateTime>()

        fun read(line: String) {
            val parts = line.split('|', limit = 6)
            if (parts.size < 6) return
            val time = lineTime(line) ?: return
            val message = parts[5].trim()
            exposure.find(message)?.let {
                exposureSeconds += it.groupValues[1].toDoubleOrNull() ?: 0.0
                exposures++
                return
            }
            for (o in Overhead.entries) {
                val started = open[o]
                if (started != null && o.end.containsMatchIn(message)) {
                    open.remove(o)
                    seconds.merge(o, Duration.between(started, time).toMillis() / 1000.0, Double::plus)
                    counts.merge(o, 1, Int::plus)
                } else if (started == null && o.start.containsMatchIn(message) && !o.end.containsMatchIn(message)) {
                    open[o] = time
                }
            }
        }
    }
}
