package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.app.EpochParser
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** The times of a visit: minute text in the site's zone (or UTC), checked against the night and the rig's other reservations. */
object VisitTiming {
    private val minuteFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /**
     * A visit as typed. [sourceStartMs]/[sourceEndMs] are the saved times it was loaded from: while the
     * minute text still shows them, they are kept to the millisecond. [allowOutsideNight] skips the
     * night-window check.
     */
    data class VisitRequest(
        val printerId: String,
        val targetId: String,
        val hostDate: LocalDate,
        val localStart: String,
        val localEnd: String,
        val minuteEpochUtc: Boolean,
        val sourceStartMs: Long?,
        val sourceEndMs: Long?,
        val allowOutsideNight: Boolean,
    )

    fun checkVisit(
        request: VisitRequest,
        nightWindowSec: LongRange?,
        zone: ZoneId,
        capacityOpenPrinterIds: Set<String>,
        others: List<PrinterReservation>,
    ): VisitCheckResult {
        val start = epochSec(request.localStart, request.sourceStartMs, request, zone)
            ?: return reject("bad-start", "The start is not a date and time (yyyy-MM-dd HH:mm).")
        val end = epochSec(request.localEnd, request.sourceEndMs, request, zone)
            ?: return reject("bad-end", "The end is not a date and time (yyyy-MM-dd HH:mm).")
        if (end <= start) return reject("empty-span", "The visit ends before it starts.")
        val interval = start..end
        if (!request.allowOutsideNight && nightWindowSec != null &&
            (start < nightWindowSec.first || end > nightWindowSec.last)
        ) {
            return VisitCheckResult.RejectedVisit(
                ValidationError("outside-night", "The visit lies outside the night's dark window."), interval, request,
            )
        }
        if (request.printerId !in capacityOpenPrinterIds) {
            return VisitCheckResult.RejectedVisit(
                ValidationError("printer-closed", "The imaging system ${request.printerId} takes no reservations."), interval, request,
            )
        }
        val clash = others.firstOrNull { it.printerId == request.printerId && it.startSec < end && start < it.endSec }
        if (clash != null) {
            return VisitCheckResult.RejectedVisit(
                ValidationError("overlap", "The visit overlaps another reservation of ${request.printerId}."), interval, request,
            )
        }
        return VisitCheckResult.AcceptedVisit(interval, request)
    }

    /** The visit's span within the night window (the whole span when there is none); empty when unreadable or disjoint. */
    fun visibleWindow(request: VisitRequest, nightWindowSec: LongRange?, zone: ZoneId): LongRange {
        val start = epochSec(request.localStart, request.sourceStartMs, request, zone) ?: return LongRange.EMPTY
        val end = epochSec(request.localEnd, request.sourceEndMs, request, zone) ?: return LongRange.EMPTY
        if (nightWindowSec == null) return start..end
        return maxOf(start, nightWindowSec.first)..minOf(end, nightWindowSec.last)
    }

    /** A saved reservation time (see [EpochParser]) in epoch milliseconds. */
    fun parseEpoch(text: String?): Long? = EpochParser.parse(text)?.let { it * 1000 }

    /** Epoch milliseconds as minute text in [zone]. */
    fun formatMinute(epochMs: Long, zone: ZoneId): String =
        minuteFormat.format(Instant.ofEpochMilli(epochMs).atZone(zone))

    private fun epochSec(text: String, sourceMs: Long?, request: VisitRequest, zone: ZoneId): Long? {
        val shownZone = if (request.minuteEpochUtc) ZoneOffset.UTC else zone
        if (sourceMs != null && formatMinute(sourceMs, shownZone) == text.trim()) return Math.floorDiv(sourceMs, 1000L)
        return runCatching { LocalDateTime.parse(text.trim(), minuteFormat).atZone(shownZone).toEpochSecond() }.getOrNull()
    }

    private fun reject(code: String, message: String) = VisitCheckResult.RejectedVisit(ValidationError(code, message))
}
