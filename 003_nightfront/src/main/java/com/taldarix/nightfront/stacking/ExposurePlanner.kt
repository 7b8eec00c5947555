package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.VisitExposureConfig
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.abs

/**
 * Plans a stacking visit to a comet or asteroid: validates the whole
 * reservation, finds the usable visible window, recommends a window near
 * the target's transit, and converts between exposure rows and the
 * persisted exposure configs.
 */
object ExposurePlanner {

    /**
     * Validate a whole reservation before saving: the visit timing checks,
     * then at least one exposure, the exposure fields and the max airmass
     * field. The first problem wins.
     *
     * [availableFilterIds] is the registry's filter ids; when given, an
     * exposure naming a filter the registry doesn't have is rejected.
     */
    fun validateReservation(
        reservation: VisitReservation,
        nightWindowSec: LongRange?,
        minuteEpochZone: ZoneId,
        capacityOpenPrinterIds: Set<String>,
        moverKeys: Set<String>,
        printerReservations: List<PrinterReservation>,
        availableFilterIds: Set<String>?,
    ): VisitCheckResult {
        // This check runs before the timing check, so this rejection carries no interval or plan.
        if (reservation.targetId !in moverKeys) {
            // Only moving targets can be visited.
            return VisitCheckResult.RejectedVisit(
                ValidationError(
                    "not-a-moving-host",
                    "A visit is reserved for a comet or asteroid."
                )
            )
        }
        val base = VisitTiming.checkVisit(
            reservation.toPlanRequest(),
            nightWindowSec,
            minuteEpochZone,
            capacityOpenPrinterIds,
            printerReservations,
        )
        // Exposure and airmass checks only run once the timing is accepted. A timing rejection is
        // returned as-is.
        val accepted = base as? VisitCheckResult.AcceptedVisit
            ?: return base
        if (reservation.rows.isEmpty()) {
            return accepted.failure("no-rows", "Add at least one exposure.")
        }
        reservation.rows.forEachIndexed { index, row ->
            val label = index + 1
            if (availableFilterIds != null && row.filter.trim() !in availableFilterIds) {
                return accepted.failure(
                    "filter-not-in-registry",
                    MessageText.filterNotInRegistry(row.filter.trim()),
                )
            }
            // Text that is not an integer maps to 0, so it fails the same test as a zero exposure.
            if ((row.exposure.trim().toIntOrNull() ?: 0) < 1) {
                return accepted.failure(
                    "bad-exposure",
                    ExposureErrorText.bad_exposure(label),
                )
            }
            if ((row.count.trim().toIntOrNull() ?: 0) < 1) {
                return accepted.failure(
                    "bad-count",
                    ExposureErrorText.bad_count(label),
                )
            }
            // The default is -1 so that text that is not an integer fails, while a gain of 0 stays
            // valid.
            if ((row.gain.trim().toIntOrNull() ?: -1) < 0) {
                return accepted.failure(
                    "bad-gain",
                    ExposureErrorText.bad_gain(label),
                )
            }
            // Any integer is accepted, including a negative offset. Only text that does not parse
            // is rejected.
            if (row.offset.trim().toIntOrNull() == null) {
                return accepted.failure(
                    "bad-offset",
                    ExposureErrorText.bad_offset(label),
                )
            }
            if ((row.ditherEvery.trim().toIntOrNull() ?: -1) < 0) {
                return accepted.failure(
                    "bad-dither",
                    ExposureErrorText.bad_dither(label),
                )
            }
        }
        if (!isOptionalAirmass(reservation.maxAirmass)) {
            return accepted.failure(
                "bad-max-airmass",
                "Max airmass is not a number, 1.0 or more.",
            )
        }
        // Every check passed, so the accepted timing result is returned unchanged.
        return base
    }

    /** Rejects an accepted visit with the given error, keeping its timing. */
    private fun VisitCheckResult.AcceptedVisit.failure(
        code: String,
        message: String,
    ): VisitCheckResult.RejectedVisit =
        VisitCheckResult.RejectedVisit(ValidationError(code, message), interval, plan)

    private fun VisitReservation.toPlanRequest() = VisitTiming.VisitRequest(
        printerId,
        targetId,
        hostDate,
        localStart,
        localEnd,
        minuteEpochUtc,
        sourceStartMs,
        sourceEndMs,
        false,
    )

    /**
     * The usable visible window of the reservation's request within
     * [nightWindowSec].
     */
    fun visibleWindow(
        reservation: VisitReservation,
        nightWindowSec: LongRange?,
        minuteEpochZone: ZoneId,
    ): LongRange =
        VisitTiming.visibleWindow(reservation.toPlanRequest(), nightWindowSec, minuteEpochZone)

    /**
     * Do the exposure rows differ from the captured [planExposures]?
     * A `null` plan counts as no change.
     */
    fun exposuresChanged(
        rows: List<ExposureRow>,
        planExposures: List<ExposureRow>?,
    ): Boolean {
        if (planExposures == null) return false
        fun List<ExposureRow>.key() = map { rowKey(it) }
        // The comparison is order-sensitive. "016" and "16" give the same key, but reordering the
        // rows counts as a change.
        return rows.key() != planExposures.key()
    }

    /**
     * Do the rows differ from the persisted exposure configs? Compared in
     * the same key space as [exposuresChanged]; `null` configs count as none.
     */
    fun configsChanged(
        configs: List<VisitExposureConfig>?,
        rows: List<ExposureRow>?,
    ): Boolean = exposuresChanged(
        (configs ?: emptyList()).map { ExposureRow.fromConfig(it) },
        rows,
    )

    /**
     * Comparison key of an exposure row: filter trimmed, numeric fields
     * normalized, binning verbatim.
     */
    private fun rowKey(row: ExposureRow): List<Any?> = listOf(
        row.filter.trim(),
        normalizeNumber(row.exposure),
        normalizeNumber(row.count),
        normalizeNumber(row.gain),
        normalizeNumber(row.ditherEvery),
        normalizeNumber(row.offset),
        row.binning,
    )

    /**
     * A whole number in its canonical spelling (e.g. "016" → "16"); any
     * other text is just trimmed.
     */
    private fun normalizeNumber(s: String): String =
        s.trim().toIntOrNull()?.toString() ?: s.trim()

    // -- Airmass field ---------------------------------------------------
    // A finite number at or above 1, or no limit at all with the field
    // left blank.

    fun parseAirmass(raw: String): Double? {
        val value = raw.trim().toDoubleOrNull() ?: return null
        if (!value.isFinite() || value < 1.0) return null
        return value
    }

    fun isOptionalAirmass(raw: String): Boolean =
        raw.isBlank() || parseAirmass(raw) != null

    /**
     * Parse an airmass field, keeping [savedLimit] unchanged when the raw
     * text is still exactly its [formatAirmass] form; any other text
     * parses normally.
     */
    fun parseAirmassKeeping(raw: String, savedLimit: Double?): Double? {
        if (savedLimit != null) {
            // A saved 1.234 is shown as "1.23". If that text is left untouched, this returns 1.234
            // rather than truncating it to 1.23.
            val formatted = if (raw.trim() == formatAirmass(savedLimit)) savedLimit else null
            if (formatted != null) return formatted
        }
        return parseAirmass(raw)
    }

    /** The field's representation of reservation data: blank = no limit. */
    fun formatAirmass(limit: Double?): String =
        if (limit == null) "" else "%.2f".format(Locale.ROOT, limit).trimEnd('0').trimEnd('.')

    /**
     * Typed rows → the reservation's persisted exposure records. Expects
     * rows that passed [validateReservation].
     */
    fun toExposureConfigs(reservation: VisitReservation): List<VisitExposureConfig> =
        reservation.rows.map { row ->
            VisitExposureConfig(
                row.filter.trim(),
                row.exposure.trim().toInt(),
                row.count.trim().toInt(),
                row.gain.trim().toInt(),
                row.offset.trim().toInt(),
                row.binning,
                row.ditherEvery.trim().toInt(),
            )
        }

    /**
     * Rebuild a visit reservation from a saved [ReservationConfig]; null
     * when it is not a visit or lacks printer, target or a parsable
     * start/end. Times are shown in [minuteEpochZone], or UTC when none.
     */
    fun fromReservation(
        reservation: ReservationConfig,
        minuteEpochZone: ZoneId?,
        utcDateAt: (Long) -> LocalDate,
    ): VisitReservation? {
        if (reservation.kind != "visit") return null // not a visit reservation
        val printerId = reservation.printerId ?: return null
        val targetId = reservation.targetId ?: return null
        val startMs = VisitTiming.parseEpoch(reservation.start) ?: return null
        val endMs = VisitTiming.parseEpoch(reservation.end) ?: return null
        val zone = minuteEpochZone ?: ZoneOffset.UTC
        // hostDate always comes from utcDateAt, even when a zone is given for the displayed times.
        val hostDate = utcDateAt(startMs)
        return VisitReservation(
            printerId = printerId,
            targetId = targetId,
            hostDate = hostDate,
            localStart = VisitTiming.formatMinute(startMs, zone),
            localEnd = VisitTiming.formatMinute(endMs, zone),
            minuteEpochUtc = minuteEpochZone == null,
            rows = (reservation.exposures ?: emptyList()).map { ExposureRow.fromConfig(it) },
            maxAirmass = formatAirmass(reservation.maxAirmass),
            filters = reservation.filters ?: "",
            sourceStartMs = startMs,
            sourceEndMs = endMs,
        )
    }

    // -- Window candidates ------------------------------------------------

    /**
     * Maximal runs of grid samples, from `range.first` every [stepSec]
     * up to `range.last`, for which [isVisible] holds; each run spans its
     * first to its last visible sample. No run → empty.
     */
    fun contiguousRuns(
        range: LongRange,
        stepSec: Long,
        isVisible: (Long) -> Boolean,
    ): List<LongRange> {
        require(stepSec > 0) { "stepSec must be positive" }
        val runs = mutableListOf<LongRange>()
        var runStart: Long? = null
        var runEnd = range.first
        var t = range.first
        while (t <= range.last) {
            if (isVisible(t)) {
                if (runStart == null) runStart = t
                runEnd = t
            } else {
                runStart?.let { runs.add(it..runEnd) }
                runStart = null
            }
            t += stepSec
        }
        // This closes a run that is still open at the end of the grid. The last sample may fall
        // short of range.last when stepSec does not divide the span.
        runStart?.let { runs.add(it..runEnd) }
        return runs
    }

    /**
     * Iterate from [startSec] toward a zero of [signedRateDegPerSec]:
     * at most twelve steps against a fixed slope, stopping early once the
     * rate is below 1e-7. Returns the rounded epoch.
     */
    fun refineTime(
        startSec: Long,
        signedRateDegPerSec: (Long) -> Double,
    ): Long {
        var r = startSec.toDouble()
        repeat(12) {
            val rate = signedRateDegPerSec(Math.round(r))
            // The rate is sampled at the rounded second, so the loop converges to a whole epoch.
            // Twelve steps cap the cost when the rate never falls below the tolerance.
            if (abs(rate) < 1e-7) return Math.round(r)
            // A Newton-style step against a fixed slope rather than the measured derivative. A
            // rate of 0.04178 moves the estimate back by 10 s, and a negative rate moves it
            // forward by the same amount.
            r -= rate / 0.004178074622295023
        }
        return Math.round(r)
    }

    /**
     * A window of up to two hours next to [apex]: inside the run that
     * contains it, toward that run's longer side; otherwise from the edge
     * of the nearest run facing [apex]. The window is then shrunk onto the
     * five-minute grid. Null when no run has positive length or nothing
     * is left after snapping.
     */
    fun pickNearestWindow(
        runs: List<LongRange>,
        apex: Long,
    ): LongRange? {
        val nearestWindowSec = 7200L
        // Single-sample runs (x..x) from contiguousRuns are dropped here, since a window cannot
        // have positive length inside them.
        val usable = runs.filter { it.last > it.first }
        if (usable.isEmpty()) return null
        val containing = usable.firstOrNull { apex in it.first..it.last }
        val window = if (containing != null) {
            // On a tie the window goes to the earlier side of the apex.
            if (apex - containing.first >= containing.last - apex) {
                maxOf(apex - nearestWindowSec, containing.first)..apex
            } else {
                apex..minOf(apex + nearestWindowSec, containing.last)
            }
        } else {
            // When two runs are equally far from the apex, the first one in the list wins.
            val nearest = usable.minBy {
                if (apex < it.first) it.first - apex else apex - it.last
            }
            if (apex < nearest.first) {
                nearest.first..minOf(nearest.first + nearestWindowSec, nearest.last)
            } else {
                maxOf(nearest.last - nearestWindowSec, nearest.first)..nearest.last
            }
        }
        val gridSec = 300L
        // The start is rounded up and the end rounded down, so the span never leaves the chosen
        // window. For example, 1000..8200 becomes 1200..8100. floorDiv keeps this correct for
        // negative epochs.
        val spanStart = Math.floorDiv(window.first + gridSec - 1, gridSec) * gridSec
        val spanEnd = Math.floorDiv(window.last, gridSec) * gridSec
        // A window shorter than one grid step can snap to an empty or single-point span, and that
        // span is rejected here.
        return if (spanEnd > spanStart) spanStart..spanEnd else null
    }

    /** The range's start and end (epoch seconds) as minute strings in [minuteEpochZone]. */
    fun formatRange(range: LongRange, minuteEpochZone: ZoneId): Pair<String, String> =
        VisitTiming.formatMinute(range.first * 1000, minuteEpochZone) to
            VisitTiming.formatMinute(range.last * 1000, minuteEpochZone)

    /**
     * Does a saved placement's start and end match the [formatted]
     * suggested window?
     */
    fun matchesFormatted(
        saved: Boolean,
        wireRun: String,
        wireWindow: String,
        formatted: Pair<String, String>,
    ): Boolean = saved && wireRun == formatted.first && wireWindow == formatted.second

    /**
     * Maximum of [f] over [range]: every [stepSec] from `range.first`
     * below `range.last`, plus `range.last` itself. NaN samples make the
     * result NaN.
     */
    fun maxOverRange(range: LongRange, stepSec: Long, f: (Long) -> Double): Double {
        require(stepSec > 0) { "stepSec must be positive" }
        var highest = Double.NEGATIVE_INFINITY
        var t = range.first
        while (t < range.last) {
            highest = maxOf(highest, f(t))
            t += stepSec
        }
        // range.last is always evaluated, even when the range is empty (first > last). In that
        // case it is the only sample taken.
        return maxOf(highest, f(range.last))
    }
}
