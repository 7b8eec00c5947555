package com.taldarix.nightfront.forecast

import kotlinx.serialization.Serializable

/** One forecast slot (epoch seconds, end exclusive) with its total cloud cover in percent. */
@Serializable
data class ForecastSlot(val startEpochSec: Long, val endEpochSec: Long, val cloudCoverPct: Int)

/** Thrown when no forecast can be had: the fetch failed and no usable cache was allowed or found. */
class ForecastUnavailableException(message: String, cause: Throwable?) : Exception(message, cause)
