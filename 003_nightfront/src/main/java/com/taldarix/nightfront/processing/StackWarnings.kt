package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * The user-facing warning sentences for a Stack assessment: the [StackAssessor]
 * decides what is current, stale or missing; this turns those findings into text.
 */
object StackWarnings {

    /** "21 frames" — "21 frame" on the singular. */
    private fun pluralSuffix(count: Int): String =
        if (count == 1) "" else "s"

    /** Label of a unit whose frames name no filter. */
    private const val UNFILTERED_LABEL = "Unfiltered"

    /** The unit's filter label (or that of the same unit on another night, else the
     *  fallback), prefixed by the unit's night when it has one. */
    private fun labelFor(
        labels: HashMap<StackUnit, String>,
        unit: StackUnit,
    ): String {
        // Falls back to the same unit on another night: a key that equals this unit once its night
        // is swapped for this unit's night, e.g. (Ha, night 1) serves (Ha, night 2).
        val filter = labels[unit] ?: labels.entries
            .firstOrNull { it.key.copy(night = unit.night) == unit }?.value ?: UNFILTERED_LABEL
        return unit.night?.let { "$it $filter" } ?: filter
    }

    /** Gathers the warnings for everything the assessment flagged — one per
     *  issue kind, per afflicted unit. */
    fun collectWarnings(
        frames: List<LightFrame>,
        excludedFrames: List<LightFrame>,
        unitByPath: Map<Path, StackUnit>,
        masters: StackedReconciliation.View,
        assessment: StackAssessor.Assessment,
        rejectedFrameIds: Set<Long>,
        calibrationIssues: List<CalibrationAdvice.CalibrationIssue>,
    ): List<String> {
        val unitLabel = buildUnitLabeler(frames, unitByPath)
        val warnings = mutableListOf<String>()
        // Masters whose files are missing from Stacked\.
        val orphaned = masters.missing.map { it.unit }.distinct()
        if (orphaned.isNotEmpty()) warnings += describeMissingMasters(orphaned, unitLabel)
        // Masters that mix several nights, or hold lights since moved out of their night.
        assessment.staleByMixing.forEach { unit ->
            val master = assessment.currentByUnit[unit] ?: return@forEach
            // A null night marks a master that spans several nights.
            warnings += if (unit.night == null) "Stack: an older NightFront stacked several nights into " +
                    "${RemovalMessages.describeFiles(master)}; Stack makes one master per night"
            else "Stack: the ${unitLabel(unit)} master holds lights since moved out of its night"
        }
        // Masters holding frames that are rejected now.
        assessment.staleByRejection.forEach { unit ->
            val master = assessment.currentByUnit[unit] ?: return@forEach
            // A count of zero adds no warning.
            val rejected = master.integrated.count { rejectedFrameIds.contains(it) }
            if (rejected > 0) warnings += "Stack: $rejected frame${pluralSuffix(rejected)} in the " +
                    "${unitLabel(unit)} master ${if (rejected == 1) "has" else "have"} since been rejected"
        }
        // Masters made from another frame form, or with another drizzle setting.
        assessment.staleByForm.forEach { unit ->
            val master = assessment.currentByUnit[unit]
            val pipeline = assessment.staleByFormOnly[unit]
            val form = master?.form
            warnings +=
                if (pipeline != null && form != null) "Stack: the ${unitLabel(unit)} master was made from " +
                    "${FrameKindPolicy.fromForm(form).label} frames; the pipeline now wants ${pipeline.label}"
                else "Stack: the ${unitLabel(unit)} master was made with drizzle " +
                    "${if (master?.drizzle == true) "on" else "off"}"
        }
        assessment.staleByMasters.forEach { (unit, links) ->
            if (unit in assessment.staleByForm) return@forEach
            val oldKinds = links.map { it.kind.label }.distinct()
            // One distinct kind reads "an older <kind>"; several kinds collapse to "older
            // masters".
            val oldLabel = if (oldKinds.size == 1) "an older ${oldKinds[0]}" else "older masters"
            val edges = links.joinToString("; ") { "${it.from.label} \u2192 ${it.to.label}" }
            warnings += "Stack: the ${unitLabel(unit)} master was made from frames calibrated with " +
                "$oldLabel ($edges)"
        }
        assessment.staleByResample.forEach { (unit, wanted) ->
            // A form change is already reported for this unit.
            if (unit in assessment.staleByForm) return@forEach
            val master = assessment.currentByUnit[unit] ?: return@forEach
            warnings += "Stack: the ${unitLabel(unit)} master was made at Integer resampling " +
                "${master.integerResample}; the pipeline now wants $wanted"
        }
        assessment.staleBySettings.forEach { (unit, current) ->
            if (unit in assessment.staleByForm) return@forEach   // a form change is already reported
            val master = assessment.currentByUnit[unit] ?: return@forEach
            // A master with no stored fingerprint has nothing to compare and yields no warning.
            master.fingerprint?.let {
                warnings += describeFingerprintChange(unitLabel(unit), it, current)
            }
        }
        // Units to re-stack whose covered, not excluded frames need calibrating again.
        val excludedPaths = excludedFrames.mapTo(HashSet()) { it.path }
        // Stale units already got a Stack warning above, so only units that are otherwise current
        // are checked here.
        for (unit in assessment.needsRestack - assessment.allStale) {
            val culprits = frames.filter {
                    unitByPath[it.path] == unit && it.path !in excludedPaths &&
                        assessment.isCovered(unit, it)
                }
            // A unit with no covered, non-excluded frames adds no warning.
            if (culprits.isEmpty()) continue
            warnings += "Calibrate: re-stacking ${unitLabel(unit)} needs its " +
                "${culprits.size} older frame${pluralSuffix(culprits.size)} calibrated again"
        }
        // Calibration-side findings, via the advisor's messages.
        calibrationIssues.forEach {
            warnings += CalibrationAdvice.describe(it)
        }
        return warnings
    }

    /** Human rendering of a fingerprint mismatch — one line per flagged stack. */
    fun describeFingerprintChange(
        unitLabel: String,
        stored: StackFingerprint,
        current: StackFingerprint,
    ): String = when {
        // Checked in this order, so an engine change hides any settings change; the last branch is
        // reached only when engine and settings both match.
        stored.engine != current.engine ->
            "Stack: the $unitLabel master was stacked with ${stored.label}; Stack now uses ${current.label}"
        stored.settings != current.settings ->
            "Stack: the $unitLabel master used other stack settings"
        else ->
            "Stack: the $unitLabel master used other frame-selection limits"
    }

    /** "Stack: the A, B and C masters are missing …" for the given units. */
    private fun describeMissingMasters(
        units: List<StackUnit>,
        unitLabel: (StackUnit) -> String,
    ): String {
        val labels = units.map { unitLabel(it) }
        // Three labels A, B, C give "A, B and C"; one label stands alone.
        val named = if (labels.size == 1) labels[0]
            else labels.dropLast(1).joinToString(", ") + " and " + labels.last()
        return "Stack: the " + named + " " +
            (if (labels.size == 1) "master is" else "masters are") +
            " missing from Stacked\\ (deleted or moved?)"
    }

    /** Builds the unit -> filter label lookup once per warnings pass, shared by every
     *  warning that names a unit. */
    private fun buildUnitLabeler(
        frames: List<LightFrame>,
        unitByPath: Map<Path, StackUnit>,
    ): (StackUnit) -> String {
        val labels = HashMap<StackUnit, String>()
        for (frame in frames) {
            val unit = unitByPath[frame.path] ?: continue
            // The first frame seen for a unit fixes its label; the filters of later frames of that
            // unit are ignored.
            if (labels.containsKey(unit)) continue
            labels[unit] = frame.filter ?: UNFILTERED_LABEL
        }
        return { unit -> labelFor(labels, unit) }
    }
}
