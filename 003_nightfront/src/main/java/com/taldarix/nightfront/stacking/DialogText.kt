package com.taldarix.nightfront.stacking

import java.util.Locale
import kotlin.math.abs

// Strings shared by the stacking screen's dialogs and the disk-change
// warnings, each sentence built in exactly one place.
object DialogText {

    fun siteLocationLabel(siteNames: String): String = "Site Location · $siteNames"

    fun removingSiteWarning(siteNames: String): String =
        "Removing $siteNames leaves one site: the chip and this list go away."

    // What has to be deleted first: the subject (plus "removed sites" when
    // asked for) and plural-aware plan/reservation counts, zero counts omitted.
    fun deleteSummary(
        siteNames: String?, planCount: Int, reservationCount: Int, namelessTail: Boolean
    ): String {
        // A count of zero or less gives null and drops out. For example, 1 and 2 read "1 plan, 2
        // reservations".
        fun blocks(n: Int, noun: String) = if (n <= 0) null else "$n" + if (n == 1) " $noun" else " ${noun}s"
        val blockSummary = listOfNotNull(
            blocks(planCount, "plan"), blocks(reservationCount, "reservation")
        ).joinToString(", ")
        // If siteNames is null, the subject is "removed sites" alone. With both it reads "Orion
        // Ridge and removed sites".
        val subject = listOfNotNull(
            siteNames, "removed sites".takeIf { namelessTail }
        ).joinToString(" and ")
        return "Delete what was made for $subject first: $blockSummary."
    }

    fun makeHomePrompt(subject: String): String = "Make $subject home?"

    fun homeClockWarning(subject: String, fromZone: String, toZone: String): String =
        "Processing's observing nights follow home's clock: making $subject home moves it " +
            "from $fromZone to $toZone, so sets shot near local noon may file under another " +
            "night."

    // The cross-tab-edit sentence, built from counts only; null when the
    // total is zero.
    fun changeSummary(counts: ChangeCounts): String? {
        if (counts.total == 0) return null
        val added = counts.takeIf { it.addedHere > 0 }?.let {
            "${pluralSites(it.addedHere)} added there ${verbForCount(it.addedHere)} lost"
        }
        val edited = counts.takeIf { it.editedHere > 0 }?.let {
            "${pluralSites(it.editedHere)} edited there ${verbForCount(it.editedHere)} " +
                "overwritten by this tab's"
        }
        // "comes back" needs its own verb pair, so verbForCount is not used here.
        val back = counts.takeIf { it.deletedHere > 0 }?.let {
            "${pluralSites(it.deletedHere)} deleted there ${
                if (it.deletedHere == 1) "comes" else "come"
            } back"
        }
        val clauses = listOfNotNull(added, edited, back)
        // The clauses keep the order added, edited, deleted. Two are joined with "and"; three read
        // "a, b and c".
        val joined = when (clauses.size) {
            1 -> clauses[0]
            2 -> "${clauses[0]} and ${clauses[1]}"
            else -> "${clauses[0]}, ${clauses[1]} and ${clauses[2]}"
        }
        return "Sites were changed on disk since this tab loaded the file: $joined."
    }

    // Whole degrees display without decimals ("49°"); fractional ones keep
    // one decimal ("3.5°").
    fun minAltitudeText(degrees: Double): String {
        // The whole-number test is exact, so 49.0 gives "Min 49°" and 12.5 gives "Min 12.5°".
        val whole = degrees == kotlin.math.round(degrees)
        return "Min ${if (whole) degrees.toLong().toString() else String.format(Locale.ROOT, "%.1f", degrees)}°"
    }

    // Coordinates with fixed three decimals and a hemisphere letter.
    fun formatLatitude(degrees: Double): String =
        String.format(Locale.ROOT, "%.3f° %s", abs(degrees), if (degrees >= 0.0) "N" else "S")

    /**
     * Zero counts as east. Locale.ROOT keeps a dot separator in any device locale, so -0.1276
     * gives "0.128° W".
     */
    fun formatLongitude(degrees: Double): String =
        String.format(Locale.ROOT, "%.3f° %s", abs(degrees), if (degrees >= 0.0) "E" else "W")

    fun fetchingYears(years: Int): String = "Fetching $years years of data…"

    private fun pluralSites(n: Int) = if (n == 1) "1 site" else "$n sites"

    private fun verbForCount(n: Int) = if (n == 1) "is" else "are"
}
