package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.app.VisitExposureConfig
import java.time.LocalDate

/** A visit reservation of a comet or asteroid as the reservation dialog edits it: times as minute text. */
data class VisitReservation(
    val printerId: String,
    val targetId: String,
    val hostDate: LocalDate,
    val localStart: String,
    val localEnd: String,
    val minuteEpochUtc: Boolean,
    val rows: List<ExposureRow>,
    val maxAirmass: String,
    val filters: String,
    val sourceStartMs: Long?,
    val sourceEndMs: Long?,
)

/** One exposure line of a visit, as typed: all text. */
data class ExposureRow(
    val filter: String,
    val exposure: String,
    val count: String,
    val gain: String,
    val offset: String,
    val ditherEvery: String,
    val binning: String,
) {
    companion object {
        fun fromConfig(config: VisitExposureConfig): ExposureRow = ExposureRow(
            config.filter,
            config.exposure.toString(),
            config.count.toString(),
            config.gain.toString(),
            config.offset.toString(),
            config.ditherEvery.toString(),
            config.binning,
        )
    }
}

data class ValidationError(val code: String, val message: String)

sealed interface VisitCheckResult {
    data class AcceptedVisit(val interval: LongRange, val plan: VisitTiming.VisitRequest) : VisitCheckResult

    data class RejectedVisit(
        val error: ValidationError,
        val interval: LongRange? = null,
        val plan: VisitTiming.VisitRequest? = null,
    ) : VisitCheckResult
}

/** Another reservation of the same rig ("printer"), from [startSec] to [endSec]. */
data class PrinterReservation(val printerId: String, val startSec: Long, val endSec: Long)

object MessageText {
    fun filterNotInRegistry(filter: String): String =
        "The filter $filter is not in the imaging system's filter list."
}

/** The exposure-row errors; each names its 1-based row. */
@Suppress("FunctionName")
object ExposureErrorText {
    fun bad_exposure(row: Int): String = "Row $row: the exposure is not a whole number of seconds, 1 or more."

    fun bad_count(row: Int): String = "Row $row: the count is not a whole number, 1 or more."

    fun bad_gain(row: Int): String = "Row $row: the gain is not a whole number, 0 or more."

    fun bad_offset(row: Int): String = "Row $row: the offset is not a whole number."

    fun bad_dither(row: Int): String = "Row $row: dither every is not a whole number, 0 or more."
}
