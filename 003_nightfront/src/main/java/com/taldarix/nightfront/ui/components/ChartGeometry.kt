package com.taldarix.nightfront.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import com.taldarix.nightfront.astro.AltitudeCalculator
import com.taldarix.nightfront.astro.Night
import com.taldarix.nightfront.astro.MoonTrack
import com.taldarix.nightfront.model.DarknessLimit
import com.taldarix.nightfront.model.Location
import java.time.LocalDate

/** The present instant a chart marks. */
data class ChartNow(val epochSec: Long)

/** What a night chart shows: the [night] of [date] (null: none), the Moon's track over it, and now. */
data class Cutoff(val night: Night?, val date: LocalDate, val moon: MoonTrack?, val now: ChartNow) {
    companion object {
        fun of(date: LocalDate, location: Location, darkness: DarknessLimit, nowEpochSec: Long): Cutoff {
            val night = Night.of(date, location, darkness)
            return Cutoff(night, date, AltitudeCalculator.moonTrack(location, night), ChartNow(nowEpochSec))
        }
    }
}

/** Maps epochs across [night] to x over [left]..[left]+[width], and altitudes 0..90° to y over [bottom]..0. */
class ChartGeometry(private val night: Night, private val left: Float, width: Float, private val bottom: Float) {
    val plotWidth: Float = width
    val right: Float = left + width
    private val span = (night.endEpochSec - night.startEpochSec).coerceAtLeast(1).toFloat()

    fun xFor(epochSec: Long): Float = left + (epochSec - night.startEpochSec) / span * plotWidth

    fun yFor(altitudeDeg: Double): Float = bottom * (1f - altitudeDeg.toFloat() / 90f)

    fun contains(epochSec: Long): Boolean = epochSec in night.startEpochSec..night.endEpochSec

    fun epochAt(x: Float): Long =
        night.startEpochSec + (((x - left) / plotWidth).coerceIn(0f, 1f) * span).toLong()
}

/** Adds a line to every point, the first included. */
fun Path.lineThrough(points: List<Offset>) {
    for (point in points) lineTo(point.x, point.y)
}
