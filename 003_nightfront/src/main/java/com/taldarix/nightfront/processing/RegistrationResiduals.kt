package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.util.Locale
import kotlin.math.abs

/**
 * Registration quality across a run: the star-matching
 * residuals of the frames that registered, in pixels.
 */
data class RegistrationResiduals(

    /** Median residual in pixels. */
    val medianPx: Double,

    val maxPx: Double,

    /**
     * The smallest star-pair count among the summarized frames;
     * null when no frame carries one.
     */
    val fewestPairs: Int?,

    /** How many frames the summary covers. */
    val frames: Int,
) {
    fun describe(): String {
        // Locale.ROOT keeps the decimal point a period whatever the default locale is.
        val px: (Double) -> String = { "%.2f".format(Locale.ROOT, it) }
        val pairs = fewestPairs?.let { "; fewest pairs $it" }.orEmpty()
        return "registration residual median ${px(medianPx)} px, " +
            "max ${px(maxPx)} px$pairs " +
            "(${frames} ${if (frames == 1) "frame" else "frames"})"
    }

    companion object {

        /**
         * Summarize the residuals of the frames that registered
         * (aligned, with an output and a finite residual, other
         * than the reference frame); `null` when no frame
         * qualifies.
         */
        fun summarize(frames: List<RegisteredFrame>, referenceFrame: Path?): RegistrationResiduals? {
            // Normalizing both sides lets "a/./b.fits" match "a/b.fits"; an input path that cannot
            // be parsed never matches, so its frame stays in.
            val normalizedReference = referenceFrame?.normalize()
            // abs(it) <= MAX_VALUE is false for NaN and both infinities, so only finite residuals
            // pass.
            val registered = frames
                .filter { frame ->
                    frame.aligned && frame.outputPath != null &&
                        frame.residualPx?.let { abs(it) <= Double.MAX_VALUE } == true &&
                        (normalizedReference == null ||
                            runCatching { Path.of(frame.inputPath).normalize() }.getOrNull() !=
                            normalizedReference)
                }
            val residuals = registered.mapNotNull { it.residualPx }
            if (residuals.isEmpty()) return null
            val sorted = residuals.sorted()
            // An odd count takes the middle value; an even count averages the two middle ones,
            // e.g. 1, 2, 3, 4 gives 2.5.
            val median = sorted[sorted.size / 2].let {
                if (sorted.size % 2 == 1) sorted[sorted.size / 2]
                else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2
            }
            return RegistrationResiduals(
                medianPx = median,
                maxPx = sorted.last(),
                fewestPairs = registered.mapNotNull { it.starPairs }.minOrNull(),
                frames = registered.size,
            )
        }
    }
}
