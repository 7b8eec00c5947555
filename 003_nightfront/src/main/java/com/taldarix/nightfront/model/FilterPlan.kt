package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

/** A filter's name as the config and the ledger write it. */
@Serializable
@JvmInline
value class FilterType(val value: String) {
    override fun toString(): String = value
}

/** What a filter is (from the config's filter definitions): broadband or narrowband, its band. */
@Serializable
data class FilterSpec(val kind: String? = null, val band: String? = null)

/** One filter of the imaging system: name, spec and the filter-wheel slot. */
data class FilterInfo(val name: String, val spec: FilterSpec, val wheelSlot: Int?)

/** How far from the Moon a filter row must stay. */
@Serializable
data class MoonAvoidance(val separationDegrees: Double)

/** One filter row of a target's plan: the seconds still wanted and the frames planned and done. */
class FilterPlan(
    val filter: FilterType,
    val remainingSeconds: Int,
    val exposureSeconds: Int,
    val gain: Int,
    val offset: Int,
    val ditherFrequency: Int,
    val totalFrames: Int,
    val doneFrames: Int,
    val readoutMode: Int?,
) {
    var collectedSeconds: Int = 0
    var targetSeconds: Int = 0
    var moonAvoidance: MoonAvoidance? = null
    var filterSpec: FilterSpec? = null

    /** Frames still to shoot: the remaining seconds in whole exposures, rounded up. */
    val remainingFrames: Int get() = (remainingSeconds + exposureSeconds - 1) / exposureSeconds.coerceAtLeast(1)
}
