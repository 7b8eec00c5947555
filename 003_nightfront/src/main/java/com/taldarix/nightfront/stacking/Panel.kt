package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.app.FilterConfig
import kotlinx.serialization.Serializable

/**
 * One frame of a target on the sky: a mosaic panel, or the target's single frame. [positionAngle] is
 * NINA's, east of north (degrees); [filters] is the panel's own exposure plan.
 */
@Serializable
data class Panel(
    val name: String,
    val raDeg: Double,
    val decDeg: Double,
    val positionAngle: Double = 0.0,
    val filters: List<FilterConfig> = emptyList(),
)
