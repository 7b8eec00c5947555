package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.astro.Night
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/** A whole local hour inside the night. */
data class HourMark(val epochSec: Long, val major: Boolean, val labeled: Boolean, val hour: Int)

/** Where a window lies across the night (fractions 0..1) and whether each edge falls inside it. */
data class WindowSpan(val startFraction: Float, val endFraction: Float, val startInside: Boolean, val endInside: Boolean)

data class MoonAnchor(val x: Float, val y: Float)

/** How to draw the lit part of the Moon disc: limb arc, terminator half-width (of the radius) and its arc. */
data class MoonPhase(val limbSweep: Float, val terminatorScale: Float, val terminatorSweep: Float)

/** Tick and marker placement for the night charts. */
object ChartTickCalculator {
    private val steps = listOf(1, 2, 3, 4, 6, 12)

    /** The smallest hour step whose spacing holds a label and the gap. */
    fun hourStep(nightSec: Long, plotWidth: Float, labelWidthPx: Int, gapPx: Float): Int {
        val pxPerHour = plotWidth / (nightSec.coerceAtLeast(1) / 3600f)
        return steps.firstOrNull { it * pxPerHour >= labelWidthPx + gapPx } ?: steps.last()
    }

    fun hourMarks(night: Night, zone: ZoneId, step: Int): List<HourMark> {
        val first = Instant.ofEpochSecond(night.startEpochSec).atZone(zone).truncatedTo(ChronoUnit.HOURS)
        return generateSequence(first) { it.plusHours(1) }
            .takeWhile { it.toEpochSecond() <= night.endEpochSec }
            .filter { it.toEpochSecond() >= night.startEpochSec }
            .map { HourMark(it.toEpochSecond(), it.hour % step == 0, it.hour % step == 0, it.hour) }
            .toList()
    }

    fun windowSpan(night: Night, window: LongRange): WindowSpan? {
        if (window.last < night.startEpochSec || window.first > night.endEpochSec) return null
        val range = night.startEpochSec..night.endEpochSec
        return WindowSpan(
            fraction(night, window.first).coerceIn(0f, 1f), fraction(night, window.last).coerceIn(0f, 1f),
            window.first in range, window.last in range,
        )
    }

    fun fractionAt(night: Night, epochSec: Long): Float? =
        if (epochSec in night.startEpochSec..night.endEpochSec) fraction(night, epochSec) else null

    private fun fraction(night: Night, epochSec: Long): Float =
        (epochSec - night.startEpochSec).toFloat() / (night.endEpochSec - night.startEpochSec).coerceAtLeast(1)

    /** Keeps the Moon disc inside the plot. */
    fun moonAnchor(x: Float, y: Float, left: Float, right: Float, bottom: Float, radius: Float): MoonAnchor =
        MoonAnchor(x.coerceIn(left + radius, maxOf(left + radius, right - radius)), y.coerceIn(radius, maxOf(radius, bottom - radius)))

    /** Waxing lights the right limb; the terminator bulges out past the centre once more than half is lit. */
    fun moonPhase(waxing: Boolean, illumination: Double): MoonPhase {
        val gibbous = illumination > 0.5
        return MoonPhase(
            if (waxing) 180f else -180f,
            abs(1 - 2 * illumination).toFloat(),
            if (waxing == gibbous) 180f else -180f,
        )
    }

    fun labelFits(centerX: Float, labelWidth: Float, canvasWidth: Float): Boolean =
        centerX - labelWidth / 2f >= 0f && centerX + labelWidth / 2f <= canvasWidth
}
