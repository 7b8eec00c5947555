package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** One night of the overhead chart: exposure and overhead hours, and the era it falls in (0 = before the first). */
data class OverheadPoint(val date: LocalDate, val exposureHours: Double, val overheadHours: Double, val era: Int) {
    val overheadShare: Double get() = if (exposureHours + overheadHours <= 0) 0.0 else overheadHours / (exposureHours + overheadHours)
}

/** The chart data of the selected nights of the rig [systemId]. */
data class OverheadStats(val systemId: String?, val points: List<OverheadPoint>) {
    val meanOverheadShare: Double get() = points.map { it.overheadShare }.average()
}

object OverheadStatsBuilder {
    /** Null when no selected night has a daily total. */
    fun build(summary: ExportSummary, systemId: String?, totals: Map<LocalDate, Double>, zone: ZoneId): OverheadStats? {
        if (totals.isEmpty()) return null
        val eraStarts = summary.eras.map { it.start }.sorted()
        val points = totals.toSortedMap().map { (date, hours) ->
            val at = instantFor(date, summary, zone)
            OverheadPoint(date, hours, (summary.storedNights[date]?.overheadSeconds ?: 0.0) / 3600, eraStarts.count { it <= at })
        }
        return OverheadStats(systemId, points)
    }

    /** The instant that stands for the night of [date]: noon of that day in the rig's zone. */
    fun instantFor(date: LocalDate, summary: ExportSummary, zone: ZoneId): Instant = date.atTime(12, 0).atZone(zone).toInstant()
}
