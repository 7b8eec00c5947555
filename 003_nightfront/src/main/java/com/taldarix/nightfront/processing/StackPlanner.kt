package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.FitsValues
import java.time.Instant
import kotlin.math.floor

/**
 * Groups a set of light frames into the sequences the master-frame stage stacks separately.
 *
 * Splits are derived, never asked for. Mosaic panels have distinct OBJECTs; target + binning
 * + night is the identity of a sequence that may stack into one master. Each split gets a
 * note saying why.
 */
object StackPlanner {

    /** File-safe name for a sequence: target (or "group"), night and binning joined by dashes. */
    fun sequenceName(key: FrameGroupKey): String =
        listOfNotNull(key.target ?: "group", key.night, key.binning)
            .joinToString("-")
            .replace(Regex("[^A-Za-z0-9_.-]"), "_")

    /** Normalizes an OBJECT name for grouping; a missing or empty name becomes null. */
    fun normalizeName(name: String?): String? = name?.let { FitsValues.text(it) }?.lowercase()?.ifEmpty { null }

    private val calibrationKinds = setOf(
        CalibrationKey.BIAS,
        CalibrationKey.DARK,
        CalibrationKey.FLAT,
        CalibrationKey.DARKFLAT,
    )

    /**
     * If nightOf returns null, those frames pool with the other undated frames of the same target
     * and binning. Sets are ordered by target, then binning, then night, with nulls last in each.
     */
    fun buildPlan(
        frames: List<LightFrame>,
        settings: StackSettings,
        nightOf: (LightFrame) -> String?,
    ): PlanResult {
        // Calibration frames belong to no sequence and are returned separately.
        val calibrationFrames = frames.filter { it.isCalibration || it.calibrationKey in calibrationKinds }

        // Undated frames sort as if taken at the epoch, so they come first. Sorting runs before
        // distinctBy, so when an id repeats, the copy kept is the earliest one, with ties broken
        // by id text.
        val lights = frames
            .filterNot { it.isCalibration || it.calibrationKey in calibrationKinds }
            .sortedWith(compareBy<LightFrame> { it.observedAt ?: Instant.EPOCH }.thenBy { it.id.toString() })
            .distinctBy { it.id }

        val sets = lights
            .groupBy { FrameGroupKey(normalizeName(it.target), FilterNameResolver.binningOf(it), nightOf(it)) }
            .map { (key, members) ->
                buildSequence(key, members, settings)
            }
            .sortedWith(compareBy<FrameSet, String?>(nullsLast()) { it.plan.key.target }
                .thenBy(nullsLast<String>()) { it.plan.key.binning }
                .thenBy(nullsLast<String>()) { it.plan.key.night })

        return PlanResult(
            sets = sets,
            calibrationFrames = calibrationFrames,
            groupingNotes = describeSplits(sets),
        )
    }

    private fun buildSequence(
        key: FrameGroupKey,
        frames: List<LightFrame>,
        settings: StackSettings,
    ): FrameSet {
        // Frame indices run across the blocks in sorted filter order, starting at 1.
        val byFilter = frames
            .groupBy { FilterNameResolver.resolve(it.filter) }
        // Indices run on across blocks. For example, Ha with 3 frames covers 1–3 and then OIII
        // with 5 frames covers 4–8. Each block has at least one frame, so firstIndex is unique per
        // block and can key rejectedFilters.
        var index = 1
        val blocks = byFilter.keys.sortedWith(nullsLast(naturalOrder())).map { filterName ->
            val fs = byFilter.getValue(filterName)
            // A block is labelled by the first spelling its frames carry; none at all reads as Unfiltered.
            val name = fs.firstNotNullOfOrNull { it.filter?.trim()?.takeIf(String::isNotEmpty) }
                ?: "Unfiltered"
            FrameBlock(name, fs, index, index + fs.size - 1).also { index += fs.size }
        }
        val plan = SequencePlan(key, blocks)

        // Filter blocks too short to integrate, keyed by their first frame index.
        val rejectedFilters = blocks
            .filter { it.frames.size < settings.minFrames }
            .associate { block ->
                val n = block.frames.size
                // When a profile is set, its label names whose minimum applies.
                val reason = (settings.profile?.let { "${it.label} needs at least ${settings.minFrames} to integrate" }
                    ?: "a stack needs at least ${settings.minFrames}")
                block.firstIndex to "${block.name}: only $n frame${pluralSuffix(n)}; $reason"
            }

        // Only a sequence with nothing left to integrate is stopped here. A short filter block
        // inside a sequence that still has enough light frames is reported in the notes instead.
        val problem = when {
            // The first matching condition wins, so at most one problem is set.
            plan.frames.size < 2 ->
                "only ${plan.frames.size} calibrated light${pluralSuffix(plan.frames.size)} for this target" +
                    " — registration and integration both need at least 2"
            // Because rejectedFilters is keyed by each block's unique firstIndex, equal sizes mean
            // every block was rejected. The size check above comes first, so a single frame
            // reports that message instead.
            rejectedFilters.size == blocks.size ->
                "no filter has at least ${settings.minFrames} frames" +
                    (settings.profile?.let { " (${it.label}'s minimum)" } ?: "") +
                    " — " + blocks.joinToString(", ") { block ->
                        "${block.name} ${block.frames.size}"
                    }
            else -> null
        }

        val notes = buildList {
            // Rejected filters are listed only when the sequence still goes ahead. Otherwise the
            // problem already names them.
            if (problem == null && rejectedFilters.isNotEmpty()) {
                add(
                    "no master light for ${rejectedFilters.values.joinToString("; ")} — fewer than " +
                        "${settings.minFrames} frames; those frames still register with the rest",
                )
            }
            // Rejected blocks are left out so that a block is never reported both as rejected and
            // as thin.
            val thin = blocks
                .filter { it.firstIndex !in rejectedFilters && it.frames.size < settings.thinThreshold }
            if (thin.isNotEmpty()) {
                add(
                    "thin: ${thin.joinToString(", ") { "${it.name} ${it.frames.size}" }} — fewer than " +
                        "${settings.thinThreshold} frames leaves pixel rejection little to work with",
                )
            }
            // Only filters that will actually integrate.
            val integrating = blocks.filter { it.firstIndex !in rejectedFilters }
            // distinct() treats a missing exposure as a value of its own. For example, 30 and null
            // count as mixed and print as "30 s, unstated".
            val mixedExposure = integrating.mapNotNull { block ->
                val exposures = block.frames
                    .map { FilterNameResolver.exposureSeconds(it.exposure) }
                    .distinct()
                if (exposures.size < 2) {
                    null
                } else {
                    "${block.name} (${exposures.sortedWith(nullsLast(naturalOrder()))
                        .joinToString(", ") { formatExposure(it) }})"
                }
            }
            if (mixedExposure.isNotEmpty()) {
                add(
                    "mixed exposures integrated together in ${mixedExposure.joinToString("; ")} — " +
                        "deliberate for many projects, but pixel rejection assumes comparable frames",
                )
            }
            val mixedGain = integrating.mapNotNull { block ->
                val gains = block.frames.map { it.gain }.distinct()
                if (gains.size < 2) {
                    null
                } else {
                    "${block.name} (${gains.sortedWith(nullsLast(naturalOrder()))
                        .joinToString(", ") { formatGain(it) }})"
                }
            }
            if (mixedGain.isNotEmpty()) {
                add(
                    "mixed gain integrated together in ${mixedGain.joinToString("; ")} — the frames are" +
                        " already calibrated, but rejection assumes comparable frames",
                )
            }
            if (key.target == null) {
                add(
                    "these frames state no OBJECT keyword, so they are pooled as one target — " +
                        "if this project is a mosaic, its panels cannot be told apart here",
                )
            }
            if (key.binning == null) {
                add(
                    "binning is not stated (no XBINNING/YBINNING), so these frames are pooled — " +
                        "frames of different binning cannot share one sequence",
                )
            }
            // Block names that differ only in case would write their masters to one file.
            val colliding = blocks
                .groupBy { it.name.lowercase() }
                .filterValues { it.size > 1 }
                .keys
            // This catches labels such as "Ha" and "ha", which resolve to different filters but
            // differ only in case.
            if (colliding.isNotEmpty()) {
                add(
                    "two filter blocks share the name ${colliding.joinToString(", ")} — their masters " +
                        "would write to one file; rename the filter or stack them separately",
                )
            }
        }

        return FrameSet(plan, notes, problem, rejectedFilters)
    }

    /** Why one target or night is stacking separately, as the user reads it. */
    private fun describeSplits(sets: List<FrameSet>): List<String> = buildList {
        // The sequence key is target, binning and night, so sets that share a target and night can
        // differ only in binning.
        val byTargetAndNight = sets.groupBy { it.plan.key.target to it.plan.key.night }
        byTargetAndNight
            .filterValues { it.size > 1 }
            .forEach { (_, group) ->
                val target = group.firstNotNullOfOrNull { it.plan.displayTarget } ?: "frames with no OBJECT"
                // Every set in this group shares one night, so the first set's night stands for
                // all of them.
                val night = group.first().plan.key.night
                val nightNote = if (night != null) " (night $night)" else ""
                add(
                    "$target$nightNote stacks as ${group.size} separate masters, split by binning " +
                        "(${group.joinToString(", ") { it.plan.key.binning ?: "unstated" }}) — " +
                        "different binning is a different pixel grid and cannot share one sequence",
                )
            }
        // A target whose frames span more than one night.
        val nightsByTarget = sets.groupBy { it.plan.key.target }
            .mapValues { (_, group) -> group.mapNotNull { it.plan.key.night }.distinct() }
        // Null nights are dropped above, so undated frames next to a single dated night do not
        // count as a second night.
        nightsByTarget.filterValues { it.size > 1 }.forEach { (target, nights) ->
            val display = sets.firstNotNullOfOrNull { it.plan.displayTarget.takeIf { _ -> it.plan.key.target == target } }
                ?: "frames with no OBJECT"
            add("$display stacks one master per night (${nights.joinToString(", ")})")
        }
        // Frames with no OBJECT are not counted here, so pooled frames never add a target.
        val targets = sets.mapNotNull { it.plan.key.target }.distinct()
        if (targets.size > 1) {
            add(
                "${targets.size} targets/panels stack separately" +
                    " (${sets.mapNotNull { it.plan.displayTarget }.distinct().joinToString(", ")})" +
                    " — a mosaic's panels do not share a reference frame",
            )
        }
    }

    /**
     * Zero also takes the plural, as in "0 frames".
     */
    private fun pluralSuffix(count: Int): String = if (count == 1) "" else "s"

    /** Whole-second exposures read without a trailing `.0`. */
    private fun formatExposure(value: Double?): String {
        if (value == null) return "unstated"
        // Without the isFinite check, infinity would pass the floor test, and toLong would print
        // Long.MAX_VALUE. For example, 30.0 prints "30 s" and 2.5 prints "2.5 s".
        val number = if (value.isFinite() && value == floor(value)) {
            value.toLong().toString()
        } else {
            value.toString()
        }
        return "$number s"
    }

    private fun formatGain(value: Int?): String = value?.toString() ?: "unstated"
}
