package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * Turns a frame set's blocks plus the master results into [StackedMaster] entries, translating display paths against
 * an output directory. Per unit, the frames that ran over its master are the frames of its block minus the verdict
 * rejections. Also holds the per-unit selections (master kind, resample, flags), their index-keyed forms, and folding a
 * new build into an existing record.
 */
object StackedMasterRecord {

    /** One frame's facts: its path plus DATE-OBS in epoch millis. */
    @Serializable data class FrameFact(val path: String, val dateObsMillis: Long?)

    /** One block frozen as a record row. */
    @Serializable
    data class BlockFacts(
        val unit: StackUnit,
        val label: String,
        val unstackableReason: String?,
        /** The block's index in the frame set; masters are matched to blocks by it. */
        val fromIndex: Int,
        val frames: List<FrameFact>,
        /** The id of the master kind the block was masterized as. */
        val form: String? = null,
        /** The integer resample factor the block was masterized at (1 by default). */
        val integerResample: Int = 1,
        /** The block's stack fingerprint; null when there is none. */
        val fingerprint: StackFingerprint? = null
    )

    /** What [assemble] produced: the entries, the successful results that matched no block, and the blocks left without a master. */
    data class Built(val entries: List<StackedMaster>, val unmatched: List<MasterResult>, val kept: List<Kept> = emptyList())

    /** A block that got no master; its [reasonText] tells why. */
    data class Kept(
        val unit: StackUnit,
        val label: String,
        val unstackableReason: String?,
        val failureReason: String?
    ) {
        /**
         * An unstackable reason is shown as is; a failure reason gets the label prefix, for
         * example "Ha: out of memory".
         */
        fun reasonText() = unstackableReason ?: failureReason?.let { "$label: $it" } ?: "$label: its master failed"
    }

    /** The first frame of each unit, in frame order; the per-unit selections below read it. */
    private fun firstFrameByUnit(frames: List<LightFrame>, pathUnits: Map<Path, StackUnit>): Map<StackUnit, LightFrame> =
        LinkedHashMap<StackUnit, LightFrame>().apply {
            // putIfAbsent keeps the earliest frame of each unit. Frames whose path has no unit are
            // skipped.
            for (frame in frames) pathUnits[frame.path]?.let { putIfAbsent(it, frame) }
        }

    /** Each unit's master kind, selected from its first frame under [narrowbandMedian]. */
    fun selectMasters(
        frames: List<LightFrame>,
        pathUnits: Map<Path, StackUnit>,
        narrowbandMedian: Boolean
    ): Map<StackUnit, FrameKind> =
        firstFrameByUnit(frames, pathUnits)
            .mapValues { (_, frame) -> MasterSelector.select(frame.frameKind, narrowbandMedian) }

    /** Whether each unit's first frame carries a non-blank [LightFrame.narrowbandLine]. */
    fun hasNarrowbandLine(frames: List<LightFrame>, pathUnits: Map<Path, StackUnit>): Map<StackUnit, Boolean> =
        firstFrameByUnit(frames, pathUnits).mapValues { (_, frame) -> !frame.narrowbandLine.isNullOrBlank() }

    /** Each unit's resample factor: [resampleFor] on its first frame, unless a pinned factor overrides it. */
    fun resampleByUnit(
        frames: List<LightFrame>,
        pathUnits: Map<Path, StackUnit>,
        resampleFor: (LightFrame) -> Int,
        /** Pinned per-path factors: the first pinned frame of a unit whose factor differs from the unit's own overrides it. */
        pathResamples: Map<Path, Int>
    ): Map<StackUnit, Int> {
        val byUnit = firstFrameByUnit(frames, pathUnits).mapValues { (_, frame) -> resampleFor(frame) }
        val overrides = HashMap<StackUnit, Int>() // unit → the first pinned factor that differs from its own
        for (frame in frames) {
            val unit = pathUnits[frame.path] ?: continue
            // Once a unit has an override, later pins are ignored. A pin equal to the unit's own
            // factor sets none, so the scan goes on. With an own factor of 2 and pins 2 then 3,
            // the unit gets 3.
            if (overrides.containsKey(unit)) continue
            val pinned = pathResamples[frame.path] ?: continue
            if (pinned != byUnit[unit]) overrides[unit] = pinned
        }
        return byUnit.mapValues { (unit, value) -> overrides[unit] ?: value }
    }

    /** Keys each block's unit flag by the block's index. */
    fun indexFlags(frameSet: FrameSet, flags: Map<StackUnit, Boolean>): Map<Int, Boolean> =
        frameSet.plan.blocks.mapNotNull { block ->
            flags[unitOf(frameSet.plan.key, block)]?.let { block.firstIndex to it }
        }.toMap()

    /** Copies the frame set's blocks into [BlockFacts] rows, with each unit's kind, resample factor and fingerprint. */
    fun buildBlocks(
        frameSet: FrameSet,
        kinds: Map<StackUnit, FrameKind>,
        integerResamples: Map<StackUnit, Int>,
        fingerprintOf: (StackUnit) -> StackFingerprint?
    ): List<BlockFacts> =
        frameSet.plan.blocks.map { block ->
            val unit = unitOf(frameSet.plan.key, block)
            // A unit missing from integerResamples is recorded at factor 1.
            BlockFacts(
                unit = unit,
                label = block.name,
                unstackableReason = frameSet.rejectedFilters[block.firstIndex],
                fromIndex = block.firstIndex,
                frames = block.frames.map { FrameFact(it.path.toString(), it.dateObs?.toEpochMilli()) },
                form = kinds[unit]?.id,
                integerResample = integerResamples[unit] ?: 1,
                fingerprint = fingerprintOf(unit)
            )
        }

    /** Keys each block's unit choice by the block's index. */
    fun masterByIndex(frameSet: FrameSet, choiceByUnit: Map<StackUnit, FrameKind>): Map<Int, FrameKind> =
        frameSet.plan.blocks.mapNotNull { block ->
            choiceByUnit[unitOf(frameSet.plan.key, block)]?.let { block.firstIndex to it }
        }.toMap()

    /**
     * This passes a null fallbackKind, so a block's form comes only from [kinds].
     */
    fun assemble(
        frameSet: FrameSet,
        results: List<MasterResult>,
        verdicts: List<FrameVerdict>,
        kinds: Map<StackUnit, FrameKind>,
        integerResamples: Map<StackUnit, Int>,
        fingerprintOf: (StackUnit) -> StackFingerprint?,
        drizzle: Boolean,
        outputDir: Path,
        stackedAtUtc: String
    ): Built = assemble(
        buildBlocks(frameSet, kinds, integerResamples, fingerprintOf),
        results,
        verdicts,
        null,
        drizzle,
        outputDir,
        stackedAtUtc
    )

    /**
     * Scores frozen [blocks] against the successful [results]: each block takes the masters whose fit index is its
     * [BlockFacts.fromIndex]. A block without one is kept, with the failure reason of a failed master at its index if
     * there is one. [fallbackKind] supplies the form of blocks that carry none.
     */
    fun assemble(
        blocks: List<BlockFacts>,
        results: List<MasterResult>,
        verdicts: List<FrameVerdict>,
        fallbackKind: FrameKind?,
        drizzle: Boolean,
        outputDir: Path,
        stackedAtUtc: String
    ): Built {
        // Only results with `masterMade` set can become masters; the rest can only supply a failure
        // reason for a kept block below.
        val candidates = results.filter { it.masterMade }
        // With neither candidates nor blocks there is nothing to score. With blocks and no
        // candidates every block is kept below, with its failure reason.
        if (candidates.isEmpty() && blocks.isEmpty()) return Built(emptyList(), emptyList())
        // Only blocks without an unstackable reason may claim a master by index.
        val stackableByIndex = blocks.filter { it.unstackableReason == null }.associateBy { it.fromIndex }
        // A candidate with a null fromIndex, or whose index belongs to no stackable block, lands
        // in `unmatched` rather than being dropped.
        val (matched, unmatched) = candidates.partition { it.fromIndex != null && stackableByIndex.containsKey(it.fromIndex) }
        val rejected = verdicts.filter { it.decision in VerdictDecision.rejecting() }.map { it.path }.toSet()
        // Safe: the partition above admitted only candidates with a non-null fromIndex.
        val oursByIndex = matched.groupBy { it.fromIndex!! }
        val entries = mutableListOf<StackedMaster>()
        val kept = mutableListOf<Kept>()
        for (block in blocks) {
            // Unstackable blocks were never indexed in `stackableByIndex`, so they always end up kept, and
            // [Kept.reasonText] then reports their own reason.
            val ours = oursByIndex[block.fromIndex]
            if (ours == null) {
                // The first result without a master at this index that has a non-blank reason wins;
                // without one, reasonText falls back to the generic text.
                val failed = results.firstOrNull { !it.masterMade && it.fromIndex == block.fromIndex && !it.failureReason.isNullOrBlank() }
                kept.add(Kept(block.unit, block.label, block.unstackableReason, failed?.failureReason))
                continue
            }
            // A block may take several masters; the same file is listed once.
            val ranOver = ours.map { displayPath(outputDir, Path.of(it.masterPath)) }.distinct()
            entries.add(
                StackedMaster(
                    unit = block.unit,
                    paths = ranOver,
                    ranOver = block.frames.mapNotNull { it.dateObsMillis },
                    integrated = block.frames.filterNot { it.path in rejected }.mapNotNull { it.dateObsMillis },
                    form = block.form ?: fallbackKind?.id,
                    drizzle = drizzle,
                    stackedAtUtc = stackedAtUtc,
                    integerResample = block.integerResample,
                    fingerprint = block.fingerprint
                )
            )
        }
        return Built(entries, unmatched, kept)
    }

    /** The unit of a block within a group: the group's target, binning and night, with the block's first frame's filter key. */
    fun unitOf(key: FrameGroupKey, block: FrameBlock): StackUnit =
        StackUnit(
            target = key.target,
            binning = key.binning,
            filterKey = FilterNameResolver.resolve((block.frames.firstOrNull()?.filter)),
            night = key.night
        )

    /** The unit of a single frame on the given [night]. */
    fun unitFromFrame(frame: LightFrame, night: String?): StackUnit =
        StackUnit(StackPlanner.normalizeName(frame.target), FilterNameResolver.binningOf(frame), FilterNameResolver.resolve(frame.filter), night)

    /** Keys each matched frame's path to its unit; [nightOf] gives the night of a frame's path. */
    fun unitsByPath(
        frames: List<LightFrame>,
        names: ProjectObjectNames,
        nightOf: (Path) -> String?
    ): Map<Path, StackUnit> = FrameMatcher.match(frames, names).associate { frame ->
        frame.path to unitFromFrame(frame, nightOf(frame.path))
    }

    /**
     * Folds [added] into [existing]: prior masters of a unit that [added] covers, or sharing a master file with it,
     * are dropped; the rest stand ahead of [added].
     */
    fun mergeMasters(existing: List<StackedMaster>, added: List<StackedMaster>): List<StackedMaster> {
        if (added.isEmpty()) return existing
        val coveredUnits = added.map { it.unit }.toSet()
        val replacedPaths = added.flatMap { it.paths }.toSet()
        // A prior master goes if it shares the unit or any single master file. A prior with
        // paths [a, b] is dropped when an added master lists b.
        val survivors = existing.filter { prior -> prior.unit !in coveredUnits && prior.paths.none { it in replacedPaths } }
        return survivors + added
    }

    /**
     * Folds a fresh build into the existing lights record: the prior masters [coveredByThisBuild] are replaced, and
     * their frame times leave the lights unless a surviving master still holds them or they are in [stackDates].
     */
    fun mergeLights(
        existing: StackedLights?,
        stackDates: Set<Long>,
        added: List<StackedMaster>,
        stackedAtUtc: String,
        coveredByThisBuild: (StackedMaster) -> Boolean
    ): StackedLights {
        val priorMasters = existing?.masters ?: emptyList()
        val (consumed, standing) = priorMasters.partition { coveredByThisBuild(it) }
        val survivors = mergeMasters(standing, added)
        val freedStackDates: Set<Long> =
            if (consumed.isEmpty()) {
                emptySet()
            } else {
                // Survivors include the added masters, so a time an added master holds is never
                // freed.
                val survivingTimes = survivors.flatMapTo(HashSet()) { it.ranOver }
                consumed.flatMapTo(HashSet()) { it.ranOver }
                    .filterTo(HashSet()) { it !in survivingTimes && it !in stackDates }
            }
        return StackedLights(
            (existing?.dateObs.orEmpty().toSet() - freedStackDates + stackDates).sorted(),
            stackedAtUtc,
            survivors
        )
    }

    /** Display path for a master file: relative to the output dir when it lies within it, absolute otherwise. */
    fun displayPath(outputDir: Path, masterFile: Path): String {
        // If the output dir cannot be made absolute, every path is stored absolute.
        val base = runCatching { outputDir.toAbsolutePath().normalize() }.getOrNull()
        val target = runCatching { masterFile.toAbsolutePath().normalize() }.getOrElse { masterFile }
        // startsWith compares whole name elements, so /data/out2/x is not inside /data/out. A
        // master equal to the dir itself stays absolute rather than relativizing to an empty
        // string.
        return if (base != null && target != base && runCatching { target.startsWith(base) }.getOrDefault(false)) {
            // Separators become '/'. With outputDir /data/out and master /data/out/masters/L.fits,
            // this stores "masters/L.fits".
            base.relativize(target).toString().replace('\\', '/')
        } else {
            target.toString()
        }
    }

    /** Resolves a stored master path (relative behaviour inverse of [displayPath]). */
    fun resolvePath(outputDir: Path, stored: String): Path {
        val raw = Path.of(stored)
        // Absolute stored paths are returned unchanged; relative ones are resolved against
        // outputDir, as displayPath produced them.
        return if (raw.isAbsolute) raw else outputDir.resolve(raw)
    }
}
