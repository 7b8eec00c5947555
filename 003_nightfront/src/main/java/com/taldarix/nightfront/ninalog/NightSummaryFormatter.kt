/*
 * Turns log file paths into one entry per night, narrows those entries to the nights an analysis
 * mode selects, and builds the one-line texts shown for a selection and for each night. The output
 * of entriesFor is the input of recordsFor, and describeSelection takes both the selected list and
 * the full list. describeNight pairs an entry with its stored sample when one exists. Apart from
 * the fixed day format, nothing is kept between calls.
 */
package com.taldarix.nightfront.ninalog

import java.nio.file.Path
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Groups night logs into nights, picks the selected ones and describes them. */
object NightSummaryFormatter {
    private val dayFormat = DateTimeFormatter.ofPattern("EEE yyyy-MM-dd")

    /** One entry a night, oldest first; a file whose night cannot be told is left out. */
    fun entriesFor(logFiles: List<Path>): List<NightEntry> =
        logFiles.mapNotNull { f -> FileNamer.nightOf(f)?.let { it to f } }
            .groupBy({ it.first }, { it.second })
            .map { (date, files) -> NightEntry(date, files) }
            .sortedBy { it.date }

    /**
     * RecentMode keeps the newest count nights, and a negative count is clamped to 0. For example,
     * count 5 over 3 entries keeps all 3, and count -2 keeps none. Picked keeps the input order
     * and drops dates it does not name.
     */
    fun recordsFor(mode: AnalysisMode, entries: List<NightEntry>): List<NightEntry> = when (mode) {
        is AnalysisMode.RecentMode -> entries.sortedBy { it.date }.takeLast(mode.count.coerceAtLeast(0))
        is AnalysisMode.Picked -> entries.filter { it.date in mode.dates }
    }

    fun modeForId(id: Int): AnalysisMode = AnalysisMode.RecentMode(id)

    fun modeForDates(dates: Set<LocalDate>): AnalysisMode? = if (dates.isEmpty()) null else AnalysisMode.Picked(dates)

    fun withDates(summary: ExportSummary, dates: Set<LocalDate>): ExportSummary =
        summary.copy(storedNights = summary.storedNights.filterKeys { it in dates })

    fun filterTotals(totals: Map<LocalDate, Double>, dates: Set<LocalDate>): Map<LocalDate, Double> =
        totals.filterKeys { it in dates }

    fun describeSelection(mode: AnalysisMode, selected: List<NightEntry>, all: List<NightEntry>): String {
        if (all.isEmpty()) return "No night log in nina-logs yet."
        // One selected night prints only its date, and several print first – last. That span runs
        // oldest to newest only when the list is date-ordered, as recordsFor's output from
        // entriesFor is.
        val span = if (selected.isEmpty()) "no night" else
            selected.first().date.toString() + if (selected.size > 1) " – " + selected.last().date else ""
        return when (mode) {
            is AnalysisMode.RecentMode -> "Most recent ${mode.count}: $span (${selected.size} of ${all.size} nights)."
            is AnalysisMode.Picked -> "Picked ${selected.size} of ${all.size} nights: $span."
        }
    }

    /**
     * Stored seconds become hours with one decimal, so 9000 s prints as "2.5 h exposure recorded".
     * With no stored night, that part is left off.
     */
    fun describeNight(entry: NightEntry, stored: StoredNight?): String =
        dayFormat.format(entry.date) + " · ${entry.files.size} log file" + (if (entry.files.size == 1) "" else "s") +
            (stored?.let { " · %.1f h exposure recorded".format(it.exposureSeconds / 3600) } ?: "")
}
