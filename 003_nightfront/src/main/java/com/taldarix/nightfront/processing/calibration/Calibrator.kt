package com.taldarix.nightfront.processing.calibration

import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.NightFiler
import com.taldarix.nightfront.processing.StackingSettings
import java.nio.file.Files
import java.nio.file.Path

/** The master frames a light is calibrated with. */
data class CalibrationMasters(val dark: Path?, val flat: Path?)

/** One light calibrated: the [light], its [calibrated] copy, and the masters used. */
data class CalibrationResult(val light: Path, val calibrated: Path, val masters: CalibrationMasters)

/** What calibrating one light ended with. */
sealed interface CalibrationOutcome {
    data class Calibrated(val result: CalibrationResult) : CalibrationOutcome

    data class Failed(val frame: LightFrame, val reason: String) : CalibrationOutcome
}

/** Calibrates single lights: the master dark subtracted, divided by the master flat scaled to its mean. */
object Calibrator {
    /**
     * Calibrates [frame] into `<calibratedDir>/<night>/<placement>/<file name>`; the night is
     * [knownNight], else the night [filing] files its DATE-OBS in. A light already in [calibrated]
     * with the same masters is not calibrated again. The copy is 16-bit when the settings keep the
     * 16-bit range, else 32-bit float.
     */
    fun calibrate(
        frame: LightFrame,
        settings: StackingSettings,
        calibrated: Map<Path, CalibrationResult>,
        knownNight: String?,
        calibratedDir: Path,
        placement: String?,
        masters: CalibrationMasters,
        filing: NightFiler.Context,
    ): CalibrationOutcome {
        calibrated[frame.path]?.takeIf { it.masters == masters && Files.exists(it.calibrated) }
            ?.let { return CalibrationOutcome.Calibrated(it) }
        if (masters.dark == null && masters.flat == null) return CalibrationOutcome.Failed(frame, "no master dark or flat for it")
        val night = knownNight ?: NightFiler.decide(frame.dateObs, filing, emptyMap())?.night
            ?: return CalibrationOutcome.Failed(frame, "its DATE-OBS is missing, so its night is not known")
        return try {
            val light = FitsImage.read(frame.path)
            val dark = masters.dark?.let(FitsImage::read)
            val flat = masters.flat?.let(FitsImage::read)
            for ((kind, master) in listOf("dark" to dark, "flat" to flat)) {
                if (master != null && (master.width != light.width || master.height != light.height)) {
                    return CalibrationOutcome.Failed(frame,
                        "it is ${light.width}×${light.height} pixels, its master $kind ${master.width}×${master.height}")
                }
            }
            val flatMean = flat?.pixels?.average()
            val pixels = DoubleArray(light.pixels.size) { i ->
                val signal = light.pixels[i] - (dark?.pixels?.get(i) ?: 0.0)
                if (flat == null || flatMean == null) signal else signal * flatMean / flat.pixels[i].coerceAtLeast(1e-6)
            }
            val out = calibratedDir.resolve(night).let { if (placement.isNullOrBlank()) it else it.resolve(placement) }
                .resolve(frame.path.fileName.toString())
            FitsImage(light.width, light.height, pixels, light.cards).write(out, settings.fits16Range)
            CalibrationOutcome.Calibrated(CalibrationResult(frame.path, out, masters))
        } catch (e: Exception) {
            CalibrationOutcome.Failed(frame, "it could not be read or written (${e.message ?: e::class.simpleName})")
        }
    }
}
