package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.Ephemeris
import com.taldarix.nightfront.model.CatalogTarget
import com.taldarix.nightfront.model.Location

/** Finds the catalogue objects worth shooting tonight with the rig. */
object TargetSearch {
    /** One object found: dark hours above the minimum altitude, its highest altitude, and its [value]. */
    data class Found(val target: CatalogTarget, val hoursUp: Double, val maxAltitudeDeg: Double, val value: Double)

    private const val STEP_SEC = 600L

    /**
     * The objects that fit the rig's field ([fieldDeg], width × height) and stand above
     * [minAltitudeDeg] during the dark window, best value first. [name] narrows to objects whose
     * name or common name contains it. Value = dark hours up × the share of the field's short side
     * the object spans (at most 1).
     */
    fun search(
        objects: List<CatalogTarget>,
        location: Location,
        dark: LongRange,
        fieldDeg: Pair<Double, Double>,
        minAltitudeDeg: Double,
        name: String? = null,
    ): List<Found> {
        val shortSide = minOf(fieldDeg.first, fieldDeg.second)
        val needle = name?.trim()?.takeIf { it.isNotEmpty() }
        return objects.asSequence()
            .filter { needle == null || it.name.contains(needle, true) || it.commonName?.contains(needle, true) == true }
            .filter { (it.angularSize ?: 0.0) / 60.0 <= shortSide }
            .mapNotNull { target ->
                val altitudes = (dark.first..dark.last step STEP_SEC).map { Ephemeris.altitude(target.ra, target.dec, location, it) }
                val hours = altitudes.count { it >= minAltitudeDeg } * STEP_SEC / 3600.0
                if (hours <= 0.0) return@mapNotNull null
                val fill = ((target.angularSize ?: 0.0) / 60.0 / shortSide).coerceAtMost(1.0)
                Found(target, hours, altitudes.max(), hours * fill)
            }
            .sortedByDescending { it.value }
            .toList()
    }
}
