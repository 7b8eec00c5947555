/*
 * Turns failed lights and their reasons into calibration failure reports. runSuspended lists the
 * calibrated folder once and matches every light against that one listing in a single pass. Each
 * light's outcome is then decided from that shared match. If the listing is null, every report in
 * the run is a refusal.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.FrameRemovalPlanner
import com.taldarix.nightfront.processing.FrameRemovalPlanner.LightRef
import com.taldarix.nightfront.processing.FrameRemovalPlanner.RemovalOutcome
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.StagedFrameMover
import com.taldarix.nightfront.processing.StagedFrameMover.DateRules
import com.taldarix.nightfront.stacking.StackingCoordinator.CalibrationFailureReport
import java.nio.file.Path

/** Builds one report per light that fails calibration. Where the calibrated
 *  folder can be read and holds exactly one calibrated copy of the light, the
 *  report carries the plan for moving the light and that copy aside; otherwise
 *  it carries a refusal that says why. */
internal class CalibrationFailureCollector(
    private val calibratedDir: Path,
    private val frames: List<Pair<LightFrame, String>>,
    private val nightsOf: (Path) -> List<String>,
    private val nightOf: (Path) -> String,
    private val policy: FrameRemovalPlanner.Nights,
    private val dateRules: DateRules,
    private val ignoredName: String,
    private val projectRoot: Path,
    private val alignByTarget: Boolean
) {
    suspend fun runSuspended(): List<CalibrationFailureReport> {
        val index = StagedFrameMover.filesUnder(calibratedDir)
        // A null index skips the join, so join stays null and the first refusal below applies to
        // every frame.
        val join = index?.let {
            StagedFrameMover.joinForCopy(
                frames.map { (frame, _) -> frame.path }, it, nightsOf, nightOf,
                nights = policy.copies, dates = dateRules
            )
        }
        // One report per input pair, in input order, so a path listed twice yields two reports.
        return frames.map { (frame, reason) ->
            val outcome = when {
                join == null -> RemovalOutcome.Refused("the calibrated folder is unreadable, so this frame's calibrated copy cannot be discarded — check the share, rescan, blink again")
                // This is checked before planning, so a light with several calibrated copies is
                // refused rather than planned against an arbitrary one.
                join.ambiguous.contains(frame.path) -> RemovalOutcome.Refused("several calibrated files carry this light's name (both engines ran, or another session) — remove one and rescan")
                else -> FrameRemovalPlanner.planRemovalTo(
                    LightRef(frame.path, frame.objectName, nightOf(frame.path)),
                    join.single[frame.path], ignoredName, projectRoot, alignByTarget,
                    policy.heldFolders
                )
            }
            // The name falls back to the whole path when fileName is null, as for a root path.
            CalibrationFailureReport(
                name = frame.path.fileName?.toString() ?: frame.path.toString(),
                dateObs = frame.dateObs,
                reasons = listOf("fails calibration: $reason"),
                outcome = outcome
            )
        }
    }
}
