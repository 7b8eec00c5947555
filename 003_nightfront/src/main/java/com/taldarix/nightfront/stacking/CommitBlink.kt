package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.BatchResult
import com.taldarix.nightfront.processing.BlinkCommit
import com.taldarix.nightfront.processing.BlinkLog
import com.taldarix.nightfront.processing.BlinkRejection
import com.taldarix.nightfront.processing.FrameRemovalPlanner
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.calibration.CalibrationResult
import com.taldarix.nightfront.processing.calibration.FitsImage
import com.taldarix.nightfront.stacking.StackingCoordinator.CommitContext
import com.taldarix.nightfront.stacking.StackingCoordinator.CommitDraft
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/**
 * Commits a flat blink: the flats the [draft] rejects move into the project's ignored folder (logged
 * in its blink log), the master flat is built again as the mean of the flats kept, and the lights
 * [calibrated] with it are calibrated again through [stage]. Fails, moving nothing, when fewer than two
 * flats would be left or a rejected flat cannot be moved aside.
 */
fun commitBlink(
    context: CommitContext,
    calibrated: Map<Path, CalibrationResult>,
    draft: CommitDraft,
    stage: (List<LightFrame>) -> BatchResult,
): BlinkCommit.CommitOutcome {
    val kept = context.flats.filter { it.path !in draft.rejected }
    if (kept.size < 2) return BlinkCommit.CommitOutcome.CommitFailure("a master flat needs at least 2 flats; ${kept.size} would be left")
    val moves = context.flats.filter { it.path in draft.rejected }.map { flat ->
        when (val plan = FrameRemovalPlanner.planRemovalTo(
            FrameRemovalPlanner.LightRef(flat.path, flat.objectName), null, context.ignored, context.projectRoot, false, emptySet(),
        )) {
            is FrameRemovalPlanner.RemovalOutcome.Removal -> plan
            is FrameRemovalPlanner.RemovalOutcome.Refused ->
                return BlinkCommit.CommitOutcome.CommitFailure("${flat.path.fileName}: ${plan.reason}")
        }
    }
    val mean = FitsImage.mean(kept.map { it.path })
        ?: return BlinkCommit.CommitOutcome.CommitFailure("the flats kept are not all of one size")
    for (move in moves) {
        Files.createDirectories(move.destination.parent)
        Files.move(move.original, move.destination)
        BlinkLog.appendRejection(move.destination.parent, BlinkRejection(move.original.fileName.toString(), BlinkLog.stampFor(Instant.now())))
    }
    mean.write(context.master, false)
    val lights = context.lights.filter { calibrated[it.path]?.masters?.flat == context.master }
    // The master is rewritten at its path: its lights' calibrated copies go, so that they are calibrated again.
    for (light in lights) Files.deleteIfExists(calibrated.getValue(light.path).calibrated)
    return BlinkCommit.CommitOutcome.CommitSuccess(
        BlinkCommit.Session(context.master, kept.map { it.path }, moves.map { it.destination }, stage(lights)),
    )
}
