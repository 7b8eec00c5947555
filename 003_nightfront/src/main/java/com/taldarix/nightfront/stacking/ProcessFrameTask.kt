/*
 * Packages one frame's calibration inputs so the work runs only when run is called.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.NightFiler
import com.taldarix.nightfront.processing.calibration.CalibrationOutcome
import com.taldarix.nightfront.processing.calibration.CalibrationResult
import com.taldarix.nightfront.processing.calibration.Calibrator
import java.nio.file.Path

// Calibrates one frame, delegating whole to [Calibrator.calibrate] with the frame's
// configuration, the calibrated results so far and the filing context.
internal class ProcessFrameTask(
    private val config: StackingCoordinator.FrameConfig,
    private val calibrated: Map<Path, CalibrationResult>,
    private val filing: NightFiler.Context,
) {

    /**
     * Every argument comes from values fixed at construction, so repeated calls make the same
     * request; the outcome is returned as is, and any exception from calibrate reaches the caller.
     */
    suspend fun run(): CalibrationOutcome =
        Calibrator.calibrate(
            frame = config.frame,
            settings = config.settings,
            calibrated = calibrated,
            knownNight = config.knownNight,
            calibratedDir = config.calibratedDir,
            placement = config.placement,
            masters = config.masters,
            filing = filing,
        )
}
