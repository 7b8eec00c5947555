package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant

object StackAssessor {

    /**
     * Classify the existing masters against the current frames. A master whose integrated list
     * shares a date with [calibrationSet] is stale by rejection. One whose drizzle or frame kind no
     * longer matches is stale by form, and [Assessment.staleByFormOnly] holds the diverging kind
     * where the drizzle still matches. A divergent calibration link, resample, form mixing or
     * settings fingerprint each report through their own channel. Every stale unit, and every unit
     * with a frame outside its master's coverage, needs a restack.
     */
    fun assess(
        frames: List<LightFrame>,
        unitByPath: Map<Path, StackUnit>,
        masters: StackedReconciliation.View,
        calibrationSet: Set<Long>,
        drizzle: Boolean,
        calibrations: Map<Path, CalibrationHistory>,
        resampleOf: ((LightFrame) -> Int)?,
        settingsOf: ((StackUnit) -> StackFingerprint)?,
    ): Assessment {
        // With no masters, every set stays empty. Frames of unmastered units are then never
        // flagged here.
        if (masters.current.isEmpty()) return Assessment.empty()
        val masterByUnit = masters.current.associateBy { it.unit }
        val coveredByUnit = masterByUnit.mapValues { (_, m) -> m.ranOver.toHashSet() }
        // Frames with no unit group under a null key. No master is keyed by null, so those frames
        // never reach a master check.
        val framesByUnit = frames.groupBy { unitByPath[it.path] }
        val framesOf = { unit: StackUnit -> framesByUnit[unit] ?: emptyList() }
        val unitsWithRecalibratedFrames = masterByUnit
            .filter { (_, m) -> m.integrated.any(calibrationSet::contains) }
            .keys
        val unitsWithFormMismatch = masterByUnit
            .filter { (unit, m) -> needsRestack(m, framesOf(unit), drizzle) }
            .keys
        // The `!!` cannot fail here: with the drizzle unchanged, `needsRestack` was true only
        // because `findFormMismatch` returned a kind.
        val unitsWithFormOnlyMismatch = masterByUnit
            .filter { (unit, m) -> unit in unitsWithFormMismatch && m.drizzle == drizzle }
            .mapValues { (unit, m) -> findFormMismatch(m, framesOf(unit), drizzle)!! }
        // With no calibration histories, no link lookups run at all.
        val unitsWithDivergentSet: Map<StackUnit, List<CalibrationLink>> =
            if (calibrations.isEmpty()) {
                emptyMap()
            } else {
                masterByUnit
                    .mapNotNull { (unit, m) ->
                        findLinksAt(m, framesOf(unit), calibrations)?.let { unit to it }
                    }
                    .toMap()
            }
        val unitsWithDivergentResample: Map<StackUnit, Int> = if (resampleOf == null) {
            emptyMap()
        } else {
            masterByUnit
                .mapNotNull { (unit, m) ->
                    findDivergentValue(m, framesOf(unit), resampleOf)?.let { unit to it }
                }
                .toMap()
        }
        val lights = StackedReconciliation.LiveLights.fromFrames(frames, unitByPath)
        val unitsWithFormMixing = masterByUnit.filterValues(lights::hasUnmatchedFrame).keys
        // Assessed only when `settingsOf` is wired, and silent for masters carrying no
        // fingerprint. The live settings resolve per unit.
        val unitsWithDivergentSettings: Map<StackUnit, StackFingerprint> =
            if (settingsOf == null) {
                emptyMap()
            } else {
                masterByUnit
                    .mapNotNull { (unit, m) ->
                        val fingerprint = m.fingerprint ?: return@mapNotNull null
                        val live = settingsOf(unit)
                        if (fingerprint.matches(live)) null else unit to live
                    }
                    .toMap()
            }
        // `needsRestack` starts empty because it is built from `allStale`, which needs the
        // finished assessment. It is filled in by the `copy` below.
        val assessment = Assessment(
            currentByUnit = masterByUnit,
            staleByRejection = unitsWithRecalibratedFrames,
            staleByForm = unitsWithFormMismatch,
            needsRestack = emptySet(),
            coveredByUnit = coveredByUnit,
            staleByFormOnly = unitsWithFormOnlyMismatch,
            staleByMasters = unitsWithDivergentSet,
            staleByResample = unitsWithDivergentResample,
            staleByMixing = unitsWithFormMixing,
            staleBySettings = unitsWithDivergentSettings,
        )
        // Every stale unit plus every unit with a frame outside its master's coverage.
        val needsRestack = assessment.allStale +
            masterByUnit.keys.filter { unit ->
                val covered = coveredByUnit.getValue(unit)
                // A frame with no date, or with a date outside the master's `ranOver`, counts as
                // uncovered. Either one puts its unit up for restack.
                framesOf(unit).any { frame ->
                    frame.dateObs?.toEpochMilli()?.let(covered::contains) != true
                }
            }
        return assessment.copy(needsRestack = needsRestack)
    }

    /**
     * Keeps a frame past its night's coverage, or any frame of a unit the assessment marks stale.
     */
    fun filterByAssessment(
        frames: List<LightFrame>,
        unitByPath: Map<Path, StackUnit>,
        masters: StackedReconciliation.View,
        assessment: Assessment,
    ): List<LightFrame> {
        val staleUnits = assessment.allStale
        // Per-night memo of covered dates.
        val datesByNight = HashMap<String?, Set<Long>>()
        return frames.filter { frame ->
            val unit = unitByPath[frame.path]
            // The memo is keyed by the unit's night, including a null night, so `framesForNight` runs
            // once per distinct night.
            val pastCoverage = datesByNight
                .getOrPut(unit?.night) { masters.framesForNight(unit?.night) }
                .let { frame.isPastCoverage(it) }
            // A frame with no unit is kept only when it is past coverage.
            pastCoverage || (unit != null && unit in staleUnits)
        }
    }

    /**
     * Paths of dated frames already covered on their night whose unit is not stale.
     * A frame with no date is never included.
     */
    fun collectStalePaths(
        frames: List<LightFrame>,
        nightOf: (LightFrame) -> String?,
        unitByPath: Map<Path, StackUnit>,
        masters: StackedReconciliation.View,
        assessment: Assessment,
    ): Set<Path> {
        val staleUnits = assessment.allStale
        val datesByNight = HashMap<String?, Set<Long>>()
        val skip = HashSet<Path>()
        for (frame in frames) {
            // Frames with no date are never skipped.
            val epochMilli = frame.dateObs?.toEpochMilli() ?: continue
            val unit = unitByPath[frame.path]
            // On a miss, `nightOf` runs twice. The key is the caller's night, not the unit's.
            val covered = datesByNight
                .getOrPut(nightOf(frame)) { masters.framesForNight(nightOf(frame)) }
                .contains(epochMilli)
            // A covered frame with no unit is skipped as well.
            if (covered && (unit == null || unit !in staleUnits)) skip.add(frame.path)
        }
        return skip
    }

    /**
     * Paths of frames covered by a current master whose unit doesn't need a restack.
     */
    fun collectUnitPaths(
        frames: List<LightFrame>,
        unitByPath: Map<Path, StackUnit>,
        assessment: Assessment,
    ): Set<Path> {
        if (assessment.currentByUnit.isEmpty()) return emptySet()
        return frames
            .filter { frame ->
                val unit = unitByPath[frame.path] ?: return@filter false
                // `isCovered` is false for a dateless frame, so such a frame is never returned.
                unit in assessment.currentByUnit && unit !in assessment.needsRestack && assessment.isCovered(unit, frame)
            }
            .mapTo(HashSet()) { it.path }
    }

    /**
     * Units whose master can be removed: the master is current, the unit is neither stale nor
     * `needsRestack`, and every one of its frames is covered and not among [kept].
     */
    fun findRemovableUnits(
        frames: List<LightFrame>,
        unitByPath: Map<Path, StackUnit>,
        assessment: Assessment,
        kept: List<LightFrame>,
    ): Set<StackUnit> {
        if (assessment.currentByUnit.isEmpty()) return emptySet()
        val kept = kept.mapTo(HashSet()) { it.path }
        val staleUnits = assessment.allStale
        // Only units that still have frames appear here. A master with no frames is never reported
        // as removable, and one kept or uncovered frame blocks its whole unit.
        return frames.groupBy { unitByPath[it.path] }
            .mapNotNullTo(HashSet()) { (unit, group) ->
                if (unit == null) return@mapNotNullTo null
                unit.takeIf {
                    it in assessment.currentByUnit &&
                        it !in assessment.needsRestack &&
                        it !in staleUnits &&
                        group.all { frame -> frame.path !in kept && assessment.isCovered(unit, frame) }
                }
            }
    }

    /** What a calibration-keyed split produced, plus the per-night report lines. */
    data class LeftAsTheyAre(
        val frames: List<LightFrame>,
        val left: Set<StackUnit>,
        val lines: List<String>,
    )

    /**
     * Leaves out the units of [units] whose master already covers every one of their frames, and
     * reports them per night: one line for the whole night when all its units are left, otherwise
     * one line per left unit. A unit without a master counts as not stacked.
     */
    fun split(
        frames: List<LightFrame>,
        nightOf: (LightFrame) -> String?,
        units: Set<StackUnit>,
        mastersByUnit: Map<StackUnit, StackedMaster>,
    ): LeftAsTheyAre {
        if (units.isEmpty()) return LeftAsTheyAre(frames, emptySet(), emptyList())
        val unitByFrame = frames.associateWith { StackedMasterRecord.unitFromFrame(it, nightOf(it)) }
        val framesByUnit = frames.groupBy { unitByFrame.getValue(it) }
        val left = framesByUnit
            .filter { (unit, group) ->
                val master = mastersByUnit[unit]
                // A dateless frame fails this check, so its unit is never left.
                master != null &&
                    unit in units &&
                    group.all { it.dateObs?.toEpochMilli()?.let(master.ranOver::contains) == true }
            }.keys
        if (left.isEmpty()) return LeftAsTheyAre(frames, emptySet(), emptyList())
        val byNight = framesByUnit.keys
            .groupBy { it.night }
            .entries
            .sortedWith(compareBy(nullsLast(naturalOrder<String>()), { it.key }))
        val lines = buildList {
            for ((night, nightUnits) in byNight) {
                val leftOvers = nightUnits.filter(left::contains)
                if (leftOvers.isEmpty()) {
                    continue
                } else if (leftOvers.size == nightUnits.size) {
                    add(NightMessages.alreadyStacked(night))
                } else {
                    leftOvers.forEach { add(NightMessages.alreadyStacked(night, describeUnit(it, nightUnits, framesByUnit))) }
                }
            }
        }
        /**
         * The remaining frames keep their input order.
         */
        val remaining = frames.filterNot { unitByFrame.getValue(it) in left }
        return LeftAsTheyAre(remaining, left, lines)
    }

    /**
     * The description of one left-over unit: its filter, then its binning when a sibling unit
     * shares the filter key, then its label when such a sibling also shares the binning.
     */
    private fun describeUnit(
        unit: StackUnit,
        nightUnits: List<StackUnit>,
        framesByUnit: Map<StackUnit, List<LightFrame>>,
    ): String {
        val representative = framesByUnit[unit]?.firstOrNull()
        val words = buildList {
            add(representative?.filter ?: "no filter")
            // Siblings are the other units of the same night with the same `filterKey`. The
            // binning is added only when a sibling shares the key, and the label only when a
            // sibling also shares the binning.
            val siblings = nightUnits.filter { it != unit && it.filterKey == unit.filterKey }
            if (siblings.isNotEmpty()) {
                add(unit.binning ?: "?")
                if (siblings.any { it.binning == unit.binning }) {
                    add(representative?.label ?: unit.target ?: "?")
                }
            }
        }
        return words.joinToString(" ")
    }

    /** The first frame kind that differs from the master's stored form, or null. */
    private fun findFormMismatch(master: StackedMaster, frames: List<LightFrame>, drizzle: Boolean): FrameKind? {
        // A master with no stored form, or one `fromName` cannot resolve, never reports a form
        // mismatch.
        val form = master.form?.let(FrameKind::fromName) ?: return null
        return frames.firstNotNullOfOrNull { frame ->
            MasterSelector.select(frame.frameKind, drizzle).takeIf { it != form }
        }
    }

    /** The recorded links of the first integrated member frame at the master's stack instant, or null. */
    private fun findLinksAt(
        master: StackedMaster,
        frames: List<LightFrame>,
        calibrations: Map<Path, CalibrationHistory>,
    ): List<CalibrationLink>? {
        // A missing or unparseable stack instant yields no link report.
        val instant = master.stackedAtUtc?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
        val integratedMillis = master.integrated.toHashSet()
        for (frame in frames) {
            val member = frame.dateObs ?: continue
            // Only member frames whose date appears in the master's integrated list are consulted.
            if (member.toEpochMilli() !in integratedMillis) continue
            val links = CalibrationLookup.linksAt(calibrations[frame.path], instant)
            if (links.isNotEmpty()) return links
        }
        return null
    }

    /** The first frame whose resample decision differs from the master's integer, or null. */
    private fun findDivergentValue(master: StackedMaster, frames: List<LightFrame>, resampleOf: (LightFrame) -> Int): Int? {
        for (frame in frames) {
            val current = resampleOf(frame)
            // The first differing value is reported, not the majority value.
            if (current != master.integerResample) return current
        }
        return null
    }

    private fun needsRestack(master: StackedMaster, frames: List<LightFrame>, drizzle: Boolean): Boolean {
        // A change in drizzle alone forces a restack, whatever the frame kinds.
        if (master.drizzle != drizzle) return true
        return findFormMismatch(master, frames, drizzle) != null
    }

    data class Assessment(
        val currentByUnit: Map<StackUnit, StackedMaster>,
        val staleByRejection: Set<StackUnit>,
        val staleByForm: Set<StackUnit>,
        val needsRestack: Set<StackUnit>,
        val coveredByUnit: Map<StackUnit, Set<Long>>,
        val staleByFormOnly: Map<StackUnit, FrameKind> = emptyMap(),
        val staleByMasters: Map<StackUnit, List<CalibrationLink>> = emptyMap(),
        val staleByResample: Map<StackUnit, Int> = emptyMap(),
        val staleByMixing: Set<StackUnit> = emptySet(),
        val staleBySettings: Map<StackUnit, StackFingerprint> = emptyMap(),
    ) {
        fun isCovered(unit: StackUnit, frame: LightFrame): Boolean {
            val epochMilli = frame.dateObs?.toEpochMilli() ?: return false
            // A unit with no coverage entry covers nothing.
            return epochMilli in (coveredByUnit[unit] ?: emptySet())
        }

        /**
         * This is recomputed on every access, so callers read it once into a local.
         */
        val allStale: Set<StackUnit>
            get() = staleByRejection + staleByForm + staleByMasters.keys +
                staleByResample.keys + staleByMixing + staleBySettings.keys

        companion object {
            /**
             * This single instance is shared by every call that has no masters.
             */
            private val EMPTY = Assessment(emptyMap(), emptySet(), emptySet(), emptySet(), emptyMap())

            fun empty(): Assessment = EMPTY
        }
    }

}
