package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.DarknessLimit
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import java.time.LocalDate

/** The span a chart shows (epoch seconds) and its dark range, null when the night has no darkness. */
data class Night(val startEpochSec: Long, val endEpochSec: Long, val darkRange: LongRange?) {
    companion object {
        /** From an hour before sunset to an hour after sunrise (noon to noon when the Sun does not set). */
        fun of(date: LocalDate, location: Location, darkness: DarknessLimit): Night {
            val set = NightClock.sunBelow(date, location, -0.833)
            val dark = NightClock.darkWindow(date, location, darkness)
            val (start, end) = if (set.isEmpty()) (set.first - 6 * 3600) to (set.first + 6 * 3600)
            else (set.first - 3600) to (set.last + 3600)
            return Night(start, end, dark.takeUnless { it.isEmpty() })
        }
    }
}

/** A target's altitude and the horizon's altitude at the target's azimuth, at one instant. */
data class AltitudeSample(val epochSec: Long, val altitudeDeg: Double, val horizonDeg: Double)

/** Samples across a night, and the dark runs in which the target stands above both limits. */
data class NightAltitudes(val samples: List<AltitudeSample>, val usableRanges: List<LongRange>)

data class MoonSample(val epochSec: Long, val altitudeDeg: Double)

/** The Moon's altitude across a night, seen from [location]. */
data class MoonTrack(val samples: List<MoonSample>, val location: Location)

/** The Moon at one instant: altitude, lit fraction and whether it is waxing. */
data class MoonNow(val epochSec: Long, val altitudeDeg: Double, val waxing: Boolean, val illumination: Double)

object AltitudeCalculator {
    const val STEP_SEC = 300L

    fun nightAltitudes(
        raDeg: Double,
        decDeg: Double,
        location: Location,
        night: Night,
        minAltitudeDeg: Double,
        horizon: HorizonProfile,
    ): NightAltitudes {
        val samples = (night.startEpochSec..night.endEpochSec step STEP_SEC).map { t ->
            val (alt, az) = Ephemeris.horizontal(raDeg, decDeg, location, t)
            AltitudeSample(t, alt, horizon.altitudeAt(az))
        }
        val dark = night.darkRange ?: return NightAltitudes(samples, emptyList())
        val ranges = ArrayList<LongRange>()
        var runStart: Long? = null
        var runEnd = 0L
        for (s in samples) {
            val usable = s.epochSec in dark && s.altitudeDeg >= maxOf(minAltitudeDeg, s.horizonDeg)
            if (usable) {
                if (runStart == null) runStart = s.epochSec
                runEnd = s.epochSec
            } else if (runStart != null) {
                ranges.add(runStart..runEnd)
                runStart = null
            }
        }
        if (runStart != null) ranges.add(runStart..runEnd)
        return NightAltitudes(samples, ranges)
    }

    fun moonTrack(location: Location, night: Night): MoonTrack =
        MoonTrack(
            (night.startEpochSec..night.endEpochSec step 600L).map { MoonSample(it, Ephemeris.moonAltitude(location, it)) },
            location,
        )

    /** The Moon at [epochSec] from the track's site; null outside the track's span. */
    fun moonAt(moon: MoonTrack, epochSec: Long): MoonNow? {
        val first = moon.samples.firstOrNull()?.epochSec ?: return null
        if (epochSec < first || epochSec > moon.samples.last().epochSec) return null
        val (illumination, waxing) = Ephemeris.moonPhase(epochSec)
        return MoonNow(epochSec, Ephemeris.moonAltitude(moon.location, epochSec), waxing, illumination)
    }
}
