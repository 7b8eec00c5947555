package com.taldarix.nightfront.stacking

/**
 * Plain-English summaries of a plan's moon tables and its curve.
 */
internal object PlanSummary {

    /** The note for filters that a later profile of the given name plans instead. */
    fun supersededNote(profile: String): String =
        "Not used: a later profile named $profile plans these filters."

    /**
     * A site the plan draws from.
     *
     * @param bound the filter names a bound filter plan has for it.
     *   `null` stands for a moon table alone, which is active for every filter it records.
     */
    data class Place(
        val site: String,
        val filters: List<String>,
        val readable: Boolean = true,
        val listed: Boolean = true,
        val superseded: Boolean = false,
        val bound: Collection<String>? = null,
    ) {
        /** The filters this site applies to, which for a moon table is every filter it records. */
        val boundFilters: List<String>
            get() = if (bound == null) filters else filters.filter { it in bound }
    }

    private fun siteSummary(place: Place): String {
        // Empty filters are checked first because a table with no filters also has empty
        // boundFilters and would otherwise read "no bound filter".
        val what = when {
            place.filters.isEmpty() -> "a table"
            place.boundFilters.isEmpty() -> "no bound filter"
            else -> place.boundFilters.joinToString(", ")
        }
        // Superseded is checked before readable, so a superseded site that is also unreadable
        // shows only "(ignored)".
        val note = when {
            place.superseded -> " (ignored)"
            !place.readable -> " (unreadable: ignored)"
            !place.listed -> " (ignored)"
            else -> ""
        }
        return "$what at ${place.site}$note"
    }

    private fun siteDetail(place: Place): String {
        val bound = when {
            place.filters.isEmpty() -> ""
            place.boundFilters.isEmpty() -> " (no bound filter)"
            else -> " for ${place.boundFilters.joinToString(", ")}"
        }
        // Only unreadability is noted here; superseded and unlisted sites read like any other.
        val note = if (place.readable) "" else " (unreadable: ignored)"
        return "${place.site}$bound$note"
    }

    private fun siteName(place: Place): String =
        place.site + if (place.readable) "" else " (unreadable: ignored)"

    /** The lines stating what the table and what the curve cover. */
    fun describeScope(
        places: List<Place>,
        settings: AnalysisFormat.CurveSettings,
    ): List<String> {
        val filters = settings.filters
        // With no places, the curve covers every filter whatever settings.filters holds.
        if (places.isEmpty()) {
            return listOf("Curve: every filter${if (settings.allSites) ", every site" else ""}")
        }

        val sites = places.joinToString("; ") { siteSummary(it) }
        // A null filter list means the curve covers every filter.
        val curveScope = if (filters == null) {
            "every filter${if (settings.allSites) ", every site" else ""}"
        } else {
            val uncovered = settings.uncovered(filters)
            if (settings.allSites) {
                if (uncovered.isEmpty()) "other sites"
                else "${uncovered.joinToString(", ")}; other sites"
            } else if (uncovered.isEmpty()) {
                "filters the table does not cover"
            } else {
                uncovered.joinToString(", ")
            }
        }
        return listOf("Table: $sites", "Curve (Sep, Width): $curveScope")
    }

    /** The assumption note, or null when nothing draws a moon table. */
    fun moonTableNote(places: List<Place>): String? {
        // Returning here also keeps all() below from being true for an empty list.
        if (places.isEmpty()) return null

        val detail = places.joinToString(" and ") { siteDetail(it) }
        // Every table records filters, yet no bound filter plan uses any of them.
        val unused = places.all { it.filters.isNotEmpty() && it.boundFilters.isEmpty() }
        if (unused) {
            val one = places.size == 1
            val named = places.joinToString(" and ") { siteName(it) }
            return "Moon ${if (one) "table" else "tables"} at $named: no bound filter plans with ${
                if (one) "it" else "them"
            }; Separation and Width apply."
        }
        val count = if (places.size == 1) "table" else "tables"
        return "Planned from its moon $count at $detail; Separation and Width apply elsewhere."
    }

    /** The curve half of the heading. */
    fun curveTitle(separation: Double, width: Double, moonAltitude: Double, moonLimit: Double, penalties: Int): String {
        // The moon part shows only when penalties are positive and the altitude is strictly above
        // the limit; an equal altitude omits it.
        val moon = if (penalties > 0 && moonAltitude > moonLimit)
            ", Moon ${AnalysisFormat.CurveFormatter.separationText(moonLimit)} up"
        else ""
        return "— Curve ${AnalysisFormat.CurveFormatter.separationText(separation)}, ${
            AnalysisFormat.CurveFormatter.widthText(width)
        } (Lorentzian$moon)"
    }

    /**
     * The legend of the table plot: the solid line is the profile or the Min Moon Separation, and the
     * dashed line, when drawn, is the tightest Lorentzian that clears the same data.
     */
    fun tableCaption(dashed: Boolean, useProfile: Boolean): String =
        "Table: from your measured subs, per Moon age and Moon altitude. Solid: " +
            "${if (useProfile) "your profile" else "your Min Moon Separation"}." +
            if (dashed) " Dashed: the tightest Lorentzian that clears the same data." else ""

    /** The label for the table's detail at the given altitude. */
    fun tableDetail(altitude: String): String = "Table detail at $altitude"
}
