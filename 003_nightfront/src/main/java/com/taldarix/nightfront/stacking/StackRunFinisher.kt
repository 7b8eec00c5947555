package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.CalibrationProfile
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.StackProgress
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.stacking.StackingCoordinator.StackingOutcome
import java.nio.file.Path
import kotlin.jvm.internal.Ref

/** Reports a finished stacking run and then finishes it. Progress, frames,
 *  names and the final path are shared cells, read when this runs, so they
 *  hold whatever the run recorded by then. */
internal class StackRunFinisher(
    private val progress: Ref.ObjectRef<StackProgress?>,
    private val stacking: StackingCoordinator,
    private val folder: Path,
    private val frames: Ref.ObjectRef<List<LightFrame>>,
    private val names: Ref.ObjectRef<Map<String, String>>,
    private val outcome: StackingOutcome,
    private val log: StackLog,
    private val job: StackJob,
    private val settings: StackingSettings,
    private val profile: CalibrationProfile,
    private val calibratedPath: Path,
    private val finalPath: Ref.ObjectRef<Path?>
) {
    suspend fun runSuspended() {
        // The result is null when no progress was ever recorded. It is read once, so the report
        // and the finish both see the same value.
        val result = progress.element?.result()
        // The shared cells are read here, at call time, not when this object is built. Reporting
        // precedes finishing.
        stacking.reportRun(folder, result, frames.element, names.element, outcome, log)
        stacking.finishRun(job, folder, settings, profile, calibratedPath, result, finalPath.element, log)
    }
}
