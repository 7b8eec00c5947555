package com.taldarix.nightfront.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One reservation of the session config: a transit or a visit of [name] (the reserved object,
 * a config target name), optionally hosted by [hostTarget], from [start] to [end] (epoch text,
 * see [EpochParser]). Visits made in the reservation dialog also carry the reserved rig
 * ([printerId]) and their exposure rows.
 */
@Serializable
data class ReservationConfig(
    @SerialName("id") val id: String? = null,
    val kind: String? = null,
    val name: String? = null,
    val hostTarget: String? = null,
    val start: String? = null,
    val end: String? = null,
    val printerId: String? = null,
    val exposures: List<VisitExposureConfig>? = null,
    val maxAirmass: Double? = null,
    val filters: String? = null,
) {
    val type: String? get() = kind
    val reservationId: String? get() = id
    val targetId: String? get() = name
    val hostTargetId: String? get() = hostTarget
    val startText: String? get() = start
    val startEpoch: String? get() = start
    val endText: String? get() = end
    val endEpoch: String? get() = end
}

/** One exposure row of a visit reservation. */
@Serializable
data class VisitExposureConfig(
    val filter: String,
    val exposure: Int,
    val count: Int,
    val gain: Int,
    val offset: Int,
    val binning: String,
    val ditherEvery: Int,
)
