package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * Reconciliation of stacked masters against their source files and the session's light frames.
 * The existence probe is the only IO and is supplied as a function, so the set logic can be
 * tested directly on in-memory data.
 */
object StackedReconciliation {

    /**
     * A night-less master is stale when one of its instants disagrees with the session's nights
     * and its unit has no frame this session.
     */
    fun isStale(
        master: StackedMaster,
        lights: LiveLights,
    ): Boolean = master.unit.night == null &&
        lights.hasUnmatchedFrame(master) &&
        !lights.containsUnit(master.unit)

    /**
     * Existence-probe every master's sources, resolved under [globalRoot]. A master is missing only
     * when it has sources and every probe came back a clean negative; a failed or inconclusive
     * probe keeps it.
     */
    fun findMissing(
        lights: StackedLights?,
        globalRoot: Path,
        probe: (Path) -> Boolean? = StackedReconciliation::probe,
    ): Reconciled {
        // A null lights record is treated like one with no masters.
        val masters = lights?.masters.orEmpty()
        if (masters.isEmpty()) return Reconciled.EMPTY

        // The non-empty guard is needed because all() on an empty list is true, which would flag
        // every source-less master as missing.
        val flagged = masters.filter { master ->
            master.paths.isNotEmpty() && master.paths.all { relative ->
                val stored = StackedMasterRecord.resolvePath(globalRoot, relative)
                // Fall back to the path as resolved when it cannot be made absolute.
                val candidate = runCatching { stored.toAbsolutePath().normalize() }.getOrElse { stored }
                // A thrown probe maps to null like an inconclusive one, so only an explicit false
                // counts as absent and any doubt keeps the master.
                runCatching { probe(candidate) }.getOrNull() == false
            }
        }
        return Reconciled(missing = flagged)
    }

    /**
     * Resolve the master partition against the reconciliation result. Pure; no IO. With no
     * reconciliation yet, every non-retired master is current.
     */
    fun splitMasters(
        lights: StackedLights?,
        reconciled: Reconciled?,
        liveLightFrames: LiveLights?,
    ): View {
        // Without lights the result is empty whatever the reconciliation holds.
        if (lights == null) return View.EMPTY
        // Membership relies on StackedMaster equality, not identity.
        val missing = reconciled?.missing.orEmpty().toSet()

        // Staleness is decided before the missing check, so a stale master lands in retired even
        // when flagged missing, and is then left out of retiredOnDisk.
        val (retired, live) = lights.masters.partition { master ->
            liveLightFrames != null && isStale(master, liveLightFrames)
        }
        val (flaggedMissing, current) = live.partition { it in missing }

        // Legacy is tested against all masters, including retired and missing ones, so their
        // frames count as neither legacy nor stacked.
        val legacy = lights.dateObs.filterTo(HashSet()) { id ->
            lights.masters.none { master -> id in master.ranOver }
        }
        val among = HashSet(legacy)
        for (master in current) {
            among += master.ranOver
        }

        return View(
            current = current,
            missing = flaggedMissing,
            stackedFrames = among,
            retired = retired,
            retiredOnDisk = retired.filterNot { it in missing },
            legacyFrames = legacy,
        )
    }

    /**
     * Light frames seen this session: the nights recorded per capture instant and the stack units
     * with at least one frame.
     */
    class LiveLights private constructor(
        private val nightsByDateObs: Map<Long, Set<String?>>,
        /** Stack units with ≥ 1 frame this session. */
        private val units: Set<StackUnit>,
    ) {
        /**
         * Whether [night] is absent from the nights the session holds for this instant; false when
         * the instant is unknown.
         */
        fun isUnmatched(dateObs: Long, night: String?): Boolean {
            val set = nightsByDateObs[dateObs]
            // A null night is a valid member, so an undated-night unit matches instants recorded
            // with a null night.
            return set != null && night !in set
        }

        /** Whether any of the master's ranOver instants has a session frame whose night disagrees. */
        fun hasUnmatchedFrame(m: StackedMaster): Boolean = m.ranOver.any { isUnmatched(it, m.unit.night) }

        /** Whether any session frame belongs to [unit]. */
        fun containsUnit(unit: StackUnit): Boolean = unit in units

        /** Whether any unit with a night was scanned this session. */
        fun hasNightedUnit(): Boolean = units.any { it.night != null }

        /** Sorted, serializable copy of this record. */
        fun snapshot(): Snapshot = Snapshot(
            nightsByDateObs = nightsByDateObs.toSortedMap().mapValues { it.value.sortedWith(nullsFirst()) },
            units = units.sortedWith(
                compareBy(StackUnit::target, StackUnit::binning, StackUnit::filterKey, StackUnit::night),
            ),
        )

        @Serializable
        data class Snapshot(
            val nightsByDateObs: Map<Long, List<String?>>,
            val units: List<StackUnit>,
        )

        companion object {
            // Duplicate nights or units in a snapshot collapse when rebuilt into sets.
            fun fromSnapshot(s: Snapshot) = LiveLights(
                nightsByDateObs = s.nightsByDateObs.mapValues { it.value.toSet() },
                units = s.units.toSet(),
            )

            /**
             * Build the record from the session's frames; frames without a unit in [byPath] are
             * skipped, undated ones only add their unit.
             */
            fun fromFrames(frames: List<LightFrame>, byPath: Map<Path, StackUnit>): LiveLights {
                val nightsByDateObs = HashMap<Long, MutableSet<String?>>()
                val units = HashSet<StackUnit>()
                for (frame in frames) {
                    // Frames whose path has no unit leave no trace; dated frames record their
                    // night under the instant's epoch milliseconds.
                    val unit = byPath[frame.path] ?: continue
                    units += unit
                    val dateObs = frame.dateObs ?: continue
                    // Several units can share one instant, so one epoch millisecond may hold more
                    // than one night.
                    nightsByDateObs.getOrPut(dateObs.toEpochMilli()) { HashSet(1) } += unit.night
                }
                return LiveLights(nightsByDateObs, units)
            }
        }
    }

    /** Resolved master partition. */
    data class View(
        /** not retired and not flagged missing. */
        val current: List<StackedMaster>,
        /** not retired but flagged missing by the reconciliation. */
        val missing: List<StackedMaster>,
        /** legacy frames plus the frames of every current master. */
        val stackedFrames: Set<Long>,
        /** stale against the session's live lights. */
        val retired: List<StackedMaster> = emptyList(),
        /** retired masters not flagged missing. */
        val retiredOnDisk: List<StackedMaster> = emptyList(),
        /** frame ids not covered by any master. */
        val legacyFrames: Set<Long> = emptySet(),
    ) {
        /**
         * Frames stacked under [night]: all of [stackedFrames] when every current master is of that
         * night, else the legacy frames plus the frames of that night's current masters.
         */
        fun framesForNight(night: String?): Set<Long> {
            // An empty current list also takes this branch, returning stackedFrames, which then
            // equals legacyFrames.
            if (current.all { it.unit.night == night }) return stackedFrames
            val among = HashSet(legacyFrames)
            for (master in current) {
                if (master.unit.night == night) among += master.ranOver
            }
            return among
        }

        companion object {
            val EMPTY = View(emptyList(), emptyList(), emptySet())
        }
    }

    /** Reconciliation result. */
    data class Reconciled(
        /** masters whose every source probed cleanly absent. */
        val missing: List<StackedMaster>,
    ) {
        companion object {
            val EMPTY = Reconciled(emptyList())
        }
    }

    /** True when [path] exists, false when it surely does not, null when that cannot be told. */
    fun probe(path: Path): Boolean? = runCatching {
        when {
            Files.exists(path) -> true
            // Both checks are false when existence cannot be determined, for example when access
            // is denied, which yields null rather than false.
            Files.notExists(path) -> false
            else -> null
        }
    }.getOrNull()
}
