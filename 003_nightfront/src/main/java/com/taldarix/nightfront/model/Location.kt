package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.roundToInt

/** A site on Earth: degrees, latitude north and longitude **east** positive; [timezoneId] an IANA id. */
@Serializable
data class Location(
    val latitude: Double,
    val longitude: Double,
    val elevationM: Double = 0.0,
    val timezoneId: String? = null,
)

/** The site's zone: its configured IANA id, else a whole-hour offset from its longitude. */
fun zoneIdFor(location: Location): ZoneId =
    location.timezoneId?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        ?: ZoneOffset.ofHours((location.longitude / 15.0).roundToInt().coerceIn(-18, 18))

/** The Sun altitude below which the sky counts as dark. */
@Serializable
enum class DarknessLimit(val sunAltitudeDeg: Double) {
    CIVIL(-6.0),
    NAUTICAL(-12.0),
    ASTRONOMICAL(-18.0),
}

/**
 * The local horizon: (azimuth, altitude) points in degrees, azimuth from north through east.
 * Altitudes between points are interpolated linearly, around the circle; no points is a flat horizon.
 */
data class HorizonProfile(val points: List<Pair<Double, Double>> = emptyList()) {
    fun altitudeAt(azimuthDeg: Double): Double {
        if (points.isEmpty()) return 0.0
        val sorted = points.sortedBy { it.first.mod(360.0) }
        val az = azimuthDeg.mod(360.0)
        val after = sorted.firstOrNull { it.first.mod(360.0) >= az } ?: sorted.first()
        val before = sorted.lastOrNull { it.first.mod(360.0) <= az } ?: sorted.last()
        val span = (after.first - before.first).mod(360.0)
        if (span == 0.0) return before.second
        val t = (az - before.first).mod(360.0) / span
        return before.second + (after.second - before.second) * t
    }
}
