package com.taldarix.nightfront.processing

/**
 * Builders of the one-line messages about nights, stacking and filing of lights.
 */
object NightMessages {
    /** "Night 2026-07-14: 2 lights". */
    fun describeNight(label: String, count: Int): String = "Night $label: ${lightCount(count)}"

    /** "Night 2026-07-14: 2 lights · stacked". */
    fun describeStackedNight(label: String, count: Int, stackedRows: Int?): String {
        // With no state, the line is exactly describeNight, with no trailing separator.
        val state = stackedState(stackedRows, count) ?: return describeNight(label, count)
        return "${describeNight(label, count)} · $state"
    }

    /**
     * The stacked state of a night with [frames] frames, or null when [stackedRows] is null
     * or the night has no frames.
     */
    fun stackedState(stackedRows: Int?, frames: Int): String? {
        // A night with zero frames gets no state even with stack data, so its line stays a bare
        // count.
        if (stackedRows == null || frames <= 0) return null
        return when {
            // Rows above the frame count still read as fully stacked, e.g. 6 rows for 5 frames
            // gives "stacked".
            stackedRows >= frames -> "stacked"
            // Negative rows read as "not stacked". Only 1 to frames-1 gives a partial count, e.g.
            // 2 of 5 gives "2 of 5 stacked".
            stackedRows <= 0 -> "not stacked"
            else -> "$stackedRows of $frames stacked"
        }
    }

    /** "Not in a night: 3 lights". */
    fun describeUnfiled(count: Int): String = "Not in a night: ${lightCount(count)}"

    /**
     * Lights with no DATE-OBS cannot be filed into a night.
     */
    fun unfiledWithoutDateObs(count: Int): String =
        if (count == 1) "1 light has no DATE-OBS and is not in a night"
        else "$count lights have no DATE-OBS and are not in a night"

    /**
     * One line per night with its frame count and, when [stackedByNight] is given, its stacked
     * state; then the lights not in a night, those without DATE-OBS, and a note when nights are
     * in use but new frames are not filed into them. [pairs] holds each light's night (null when
     * not in a night) and whether it has a DATE-OBS. Empty when [nightsInUse] is empty and
     * [anchored] is false.
     */
    fun summarizeNights(
        pairs: List<Pair<String?, Boolean>>,
        nightsInUse: Set<String>,
        anchored: Boolean,
        stackedByNight: Map<String, Int>?
    ): List<String> {
        // Nothing is reported unless some night is in use or the project is anchored.
        if (nightsInUse.isEmpty() && !anchored) return emptyList()
        val lines = mutableListOf<String>()
        // Unfiled lights (null night) are dropped before counting, e.g. ("a",_),("a",_),(null,_)
        // gives {a=2}.
        val frames = pairs.mapNotNull { it.first }.groupingBy { it }.eachCount()
        // Nights in use with no frames still get a "0 lights" line. The union removes duplicates,
        // and the plain string sort gives date order for yyyy-MM-dd labels.
        val nights = (nightsInUse + frames.keys).sorted()
        for (night in nights) {
            val count = frames[night] ?: 0
            // A null map leaves the stacked state off every line. A given map counts a night
            // missing from it as 0 stacked rows, so that night reads "not stacked" when it has
            // frames.
            lines += describeStackedNight(night, count, stackedByNight?.let { it[night] ?: 0 })
        }
        val unfiledPairs = pairs.filter { it.first == null }
        // The unfiled count is added only after at least one night line. When anchored with no
        // nights and no framed lights, it is left out, while the no-DATE-OBS line below can still
        // appear.
        if (lines.isNotEmpty() && unfiledPairs.isNotEmpty()) lines += describeUnfiled(unfiledPairs.size)
        // This counts only among unfiled lights, so a light filed into a night never counts here,
        // whatever its DATE-OBS flag.
        val withoutDateObs = unfiledPairs.count { !it.second }
        if (withoutDateObs > 0) lines += unfiledWithoutDateObs(withoutDateObs)
        // This note appears only when nights exist but new frames cannot be filed into them.
        if (nightsInUse.isNotEmpty() && !anchored) {
            lines += "New frames are not filed into nights: this config links no comet or asteroid to this project"
        }
        return lines
    }

    /**
     * A folder holding the night record of [kept]: without [nonconforming] it is renamed back,
     * otherwise it is merged into [nonconforming] or removed.
     */
    fun describeDuplicateNightRecord(night: String, kept: String, nonconforming: String?): String =
        if (nonconforming == null) "$night holds the night record of $kept: rename it back to $kept"
        else "$night holds the night record of $kept too: merge it into $nonconforming or remove it"

    fun describeUnreadableNightRecord(folder: String): String =
        "$folder holds a night record NightFront cannot read: rename it to its night (yyyy-MM-dd)"

    fun describeMissingNightRecord(folder: String, night: String): String =
        "$folder has no night record: rename it, or move its lights to $night"

    fun describeStillReadRecord(folder: String): String =
        "$folder: its night record cannot be read (still read as that night)"

    /**
     * The line for lights left out of Calibrate and Stack.
     */
    fun lightsLeftOutOfStack(count: Int): String =
        if (count == 1) "1 light there is left out of Calibrate and Stack"
        else "$count lights there are left out of Calibrate and Stack"

    /** Calibrated lights left out because their originals are in a folder the card reports. */
    fun leftOutCalibrated(count: Int): String {
        val lights = if (count == 1) "1 calibrated light" else "$count calibrated lights"
        val verb = if (count == 1) "its original is" else "their originals are"
        return "Left out $lights: $verb in a folder the card reports"
    }

    /** Stale calibrated lights left out because their night's own copies stack instead. */
    fun leftOutStale(count: Int): String {
        val lights = if (count == 1) "1 stale calibrated light" else "$count stale calibrated lights"
        val copies = if (count == 1) "its night's own copy stacks" else "their night's own copies stack"
        return "Left out $lights: $copies instead"
    }

    /** Calibrated lights left out because their originals were rejected. */
    fun leftOutRejected(count: Int): String {
        val lights = if (count == 1) "1 calibrated light" else "$count calibrated lights"
        val verb = if (count == 1) "its original was" else "their originals were"
        return "Left out $lights: $verb rejected"
    }

    /**
     * Duplicate calibrated lights left out because their originals were not read and their
     * nights' copies stack instead.
     */
    fun leftOutDuplicate(count: Int): String {
        val lights = if (count == 1) "1 duplicate calibrated light" else "$count duplicate calibrated lights"
        val copies = if (count == 1) "its original was not read; its night's copy stacks" else
            "their originals were not read; their nights' copies stack"
        return "Left out $lights: $copies instead"
    }

    /**
     * Warns that several calibrated copies of one light all stack and lists them, so all but
     * one can be removed.
     */
    fun duplicateCopiesWarning(dateObs: String, copyNames: List<String>): String =
        "Warning: ${copyNames.size} calibrated copies of one light (DATE-OBS $dateObs) all stack, " +
            "so that frame is integrated ${copyNames.size} times; its original was not read, so no " +
            "copy can be chosen. Remove all but one: ${copyNames.joinToString(", ")}"

    /** A night, or the lights not in a night, left alone because it is already stacked. */
    fun alreadyStacked(label: String?, folder: String? = null): String {
        // A null label stands for the lights not in a night. A null folder adds no name.
        val night = label?.let { "Night $it" } ?: "Not in a night"
        val name = folder?.let { ", $it" } ?: ""
        return "$night$name: already stacked, left as it is"
    }

    /** Every night is already stacked, so there is nothing to stack. */
    fun nothingToStack(purpose: String): String =
        "Nothing to stack for $purpose: every night is already stacked."

    /**
     * Describes a night share as [describeNight], or [describeUnfiled] when it has no night,
     * with its rejected count when there is one.
     */
    fun describeNightEntry(share: RowAssigner.NightShare): String {
        // A share with no night is described as unfiled with its light count.
        val base = share.night?.let { describeNight(it, share.lights) }
            ?: describeUnfiled(share.lights)
        // The rejected count is added only when it is positive.
        return if (share.rejected > 0) "$base · ${share.rejected} rejected" else base
    }

    /**
     * Lights in night folders copied by hand that Accept lights does not count.
     */
    fun acceptLightsNotCounted(lights: Int, nightFolders: Int): String {
        val place = if (nightFolders == 1) "1 night folder" else "$nightFolders night folders"
        return "Accept lights does not count ${lightCount(lights)} in $place copied by hand"
    }

    /** "Puts back 5 light(s) an older NightFront moved out of their night: 2026-07-14 (3), …". */
    fun putBackSummary(byNight: Map<String, Int>): String {
        val moved = byNight.values.sum()
        // Nights are listed in key order whatever the map's order, e.g. {b=2, a=3} gives "Puts
        // back 5 light(s) …: a (3), b (2)". An empty map gives 0 and nothing after the colon.
        val nights = byNight.toSortedMap().entries.joinToString(", ") { "${it.key} (${it.value})" }
        return "Puts back $moved light(s) an older NightFront moved out of their night: $nights"
    }

    /** Lights listed in a night that stay flat because they were put back once already. */
    fun flatPutBackOnce(count: Int): String =
        if (count == 1) "1 light listed in a night stays flat: put back once already"
        else "$count lights listed in a night stay flat: put back once already"

    /** Lights listed in a night that stay flat because another light has the same DATE-OBS. */
    fun flatSameDateObs(count: Int): String =
        "${lightCount(count)} listed in a night ${if (count == 1) "stays" else "stay"} flat: " +
            "another light has the same DATE-OBS"

    /**
     * Lights that stay where they are, in a folder the card reports.
     */
    fun staysWhereItIs(count: Int): String =
        "${lightCount(count)} ${if (count == 1) "stays" else "stay"} where " +
            "${if (count == 1) "it is" else "they are"}, in a folder the card reports"

    /**
     * Lights to put back into a night that wait for the next Organize.
     */
    fun waitsForOrganize(count: Int): String =
        "${lightCount(count)} to put back into a night ${if (count == 1) "waits" else "wait"} " +
            "for the next Organize, which shows ${if (count == 1) "it" else "them"} first"

    /**
     * A night folder still holding frames from before nights, which are moved out now.
     */
    fun oldFramesBeforeNights(night: String): String =
        "$night still holds frames from before nights, which move out now: " +
            "the next Organize files them"

    /** A folder that keeps frames from before nights until it is renamed. */
    fun keepsFramesBeforeNights(folder: String, count: Int): String {
        val frames = if (count == 1) "1 frame" else "$count frames"
        return "$folder keeps $frames from before nights: rename it, then Organize again"
    }

    /**
     * Only exactly 1 is singular, so 0 reads "0 lights".
     */
    private fun lightCount(count: Int): String = if (count == 1) "1 light" else "$count lights"
}
