package com.taldarix.nightfront.processing

/**
 * Decides whether stacking a light unit again, after some of the frames its
 * master was stacked from have been rejected, must first ask which units to
 * stack anyway.
 *
 * Pure and I/O-free.
 */
object StackRunRegistry {

    /**
     * One per stack unit whose next stack would use fewer frames than its master's
     * still-calibrated, unrejected frames.
     */
    data class Thinning(
        val unit: StackUnit,
        val label: String,
        val stackedFrom: Int,
        // How many of those frames have been rejected since.
        val rejectedSince: Int,
        // How many of what would be left are not calibrated now.
        val notCalibratedNow: Int,
        val wouldUse: Int,
    ) {
        fun describe(): String {
            val from = "was stacked from $stackedFrom frame${plural(stackedFrom)}"
            val since = if (rejectedSince > 0) " ($rejectedSince since rejected)" else ""
            // Example: stackedFrom 10, rejectedSince 2, notCalibratedNow 1, wouldUse 6 gives "…
            // was stacked from 10 frames (2 since rejected); 1 of them is not calibrated now, so
            // this stack would use 6."
            return "$label $from$since; $notCalibratedNow of them " +
                "${if (notCalibratedNow == 1) "is" else "are"} not calibrated now, " +
                "so this stack would use $wouldUse."
        }
    }

    sealed interface Decision {
        // Stacking proceeds. `refused` lists the thinnings the answer did not
        // choose to stack anyway; without an answer it lists them all.
        data class Proceed(val refused: List<Thinning>) : Decision {
            /**
             * A hash set, because filterFrames tests every frame's unit against it.
             */
            fun refusedUnits(): Set<StackUnit> = refused.map { it.unit }.toHashSet()
        }

        // The thinnings have to be answered before stacking.
        data class Ask(val thinnings: List<Thinning>) : Decision
    }

    // The picker's answer. `stackAnyway` names the units chosen to stack with
    // what is left; every other listed unit is refused.
    data class Answer(val stackAnyway: Set<StackUnit>)

    fun collectThinnings(
        folders: List<FrameSet>,
        masters: Map<StackUnit, StackedMaster>,
        skipped: Set<Long>,
        lights: StackedReconciliation.LiveLights?,
    ): List<Thinning> {
        /**
         * With no masters there is nothing a restack could thin.
         */
        if (masters.isEmpty()) return emptyList()
        /**
         * Only sets that stack (no problem) are examined, so only those count towards needing
         * the folder name in labels.
         */
        val multiFolder = folders.count { it.problem == null } > 1
        val out = ArrayList<Thinning>()
        for (set in folders) {
            if (set.problem != null) continue
            for (block in set.plan.blocks) {
                val unit = StackedMasterRecord.unitOf(set.plan.key, block)
                val master = masters[unit] ?: continue
                val calibrated = calibrated(master.integrated, unit.night, lights)
                val wouldUse = calibrated.filter { it !in skipped }
                // Only a shrink counts. Example: 10 calibrated frames, 2 in skipped, leaves 8; a
                // block of 6 frames is reported, a block of 8 or more is not.
                if (block.frames.size >= wouldUse.size) continue
                // Frames without a date are left out, so their times count as not calibrated now.
                val present = block.frames.mapNotNull { it.date?.toEpochMilli() }.toHashSet()
                out.add(
                    Thinning(
                        unit = unit,
                        label = describeThinning(set, block, multiFolder),
                        stackedFrom = calibrated.size,
                        rejectedSince = calibrated.size - wouldUse.size,
                        notCalibratedNow = wouldUse.count { it !in present },
                        wouldUse = block.frames.size,
                    ),
                )
            }
        }
        return out
    }

    fun decide(thinnings: List<Thinning>, answer: Answer?): Decision =
        if (answer != null || thinnings.isEmpty()) {
            // Without an answer this is reached only for an empty list, so nothing is refused.
            Decision.Proceed(thinnings.filter { answer == null || it.unit !in answer.stackAnyway })
        } else {
            Decision.Ask(thinnings)
        }

    // Drops the frames whose unit is one of `units`.
    fun filterFrames(
        frames: List<LightFrame>,
        units: Set<StackUnit>,
        nightOf: (LightFrame) -> String?,
    ): List<LightFrame> =
        if (units.isEmpty()) frames
        else frames.filter { StackedMasterRecord.unitFromFrame(it, nightOf(it)) !in units }

    /**
     * The advice depends on whether a standing assembled stack is involved.
     */
    fun notStackedMessage(choice: Thinning, standingAssembled: Boolean): String =
        "✗ ${choice.describe()} Not stacked: its current master is left as it is. " +
            if (standingAssembled) "Calibrate first, or run this project's own Stack, which still asks."
            else "Calibrate first, or tick it to stack anyway."

    // The frames a master was stacked from, without those the live lights
    // mark for the unit's night.
    private fun calibrated(
        included: List<Long>,
        night: String?,
        lights: StackedReconciliation.LiveLights?,
    ): List<Long> =
        if (lights == null) included
        else included.filter { !lights.isUnmatched(it, night) }

    // The folder name is included only when more than one folder is stacked.
    private fun describeThinning(set: FrameSet, block: FrameBlock, withFolder: Boolean): String =
        listOfNotNull(
            StackPlanner.sequenceName(set.plan.key).takeIf { withFolder },
            block.name,
            set.plan.key.target,
            set.plan.key.night?.let { "(night $it)" },
        ).joinToString(" ")

    private fun plural(n: Int) = if (n == 1) "" else "s"
}
