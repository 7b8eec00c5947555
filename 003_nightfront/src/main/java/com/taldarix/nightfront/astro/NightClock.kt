package com.taldarix.nightfront.astro

import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.model.DarknessLimit
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.zoneIdFor
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

/** Nights at a site run from local noon to the next noon; their dark windows follow the Sun's altitude. */
object NightClock {
    private const val STEP = 600L

    /**
     * From the evening of [date] when the Sun sinks below [darkness] to the next morning when it
     * rises above it (epoch seconds). When it never gets that low: an empty range at solar midnight.
     */
    fun darkWindow(date: LocalDate, location: Location, darkness: DarknessLimit): LongRange =
        sunBelow(date, location, darkness.sunAltitudeDeg)

    /** The span of [date]'s night during which the Sun stays below [limitDeg]. */
    fun sunBelow(date: LocalDate, location: Location, limitDeg: Double): LongRange {
        val noon = date.atTime(LocalTime.NOON).atZone(zoneIdFor(location)).toEpochSecond()
        val end = noon + 86400
        fun below(t: Long) = Ephemeris.sunAltitude(location, t) < limitDeg
        var start: Long? = if (below(noon)) noon else null
        var t = noon
        while (t < end) {
            val next = minOf(t + STEP, end)
            val (a, b) = below(t) to below(next)
            if (start == null && !a && b) start = crossing(t, next, ::below)
            else if (start != null && a && !b) return start..crossing(t, next, ::below) - 1
            t = next
        }
        if (start != null) return start..end
        // Never dark enough: an empty range at the Sun's lowest point.
        val lowest = (noon..end step STEP).minBy { Ephemeris.sunAltitude(location, it) }
        return lowest..lowest - 1
    }

    /** The first second in (from, to] whose state differs from [from]'s. */
    private fun crossing(from: Long, to: Long, state: (Long) -> Boolean): Long {
        val initial = state(from)
        var lo = from
        var hi = to
        while (hi - lo > 1) {
            val mid = (lo + hi) / 2
            if (state(mid) == initial) lo = mid else hi = mid
        }
        return hi
    }

    /** The night (noon to noon, site zone) holding the instant. */
    fun nightDateAt(epochSec: Long, location: Location): LocalDate =
        Instant.ofEpochSecond(epochSec - 43200).atZone(zoneIdFor(location)).toLocalDate()
}

/** The dark windows of [count] nights from [start]. */
fun darkWindowsFrom(start: LocalDate, count: Int, location: Location, darkness: DarknessLimit): List<LongRange> =
    (0 until count).map { NightClock.darkWindow(start.plusDays(it.toLong()), location, darkness) }

/** The dark windows of the nights from [date] that the forecast slots cover whole. */
fun darkWindowsInForecast(
    slots: List<ForecastSlot>,
    location: Location,
    darkness: DarknessLimit,
    date: LocalDate,
): List<LongRange> {
    if (slots.isEmpty()) return emptyList()
    val first = slots.minOf { it.startEpochSec }
    val last = slots.maxOf { it.endEpochSec }
    return generateSequence(date) { it.plusDays(1) }
        .map { NightClock.darkWindow(it, location, darkness) }
        .takeWhile { it.first <= last }
        .filter { !it.isEmpty() && it.first >= first && it.last <= last }
        .toList()
}
