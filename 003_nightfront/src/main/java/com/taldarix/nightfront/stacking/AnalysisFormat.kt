package com.taldarix.nightfront.stacking

import java.util.Locale

internal object AnalysisFormat {

    /** Texts of the Lorentzian moon-avoidance curve. */
    object CurveFormatter {
        fun separationText(degrees: Double): String = String.format(Locale.ROOT, "%.0f°", degrees)

        /** The curve's width, in days of Moon age. */
        fun widthText(days: Double): String = String.format(Locale.ROOT, "±%.1f d", days)
    }

    /**
     * Where the curve applies: [filters] (null = every filter), also at sites without a moon table
     * when [allSites]; [covered] are the filters that moon tables plan.
     */
    class CurveSettings(val filters: List<String>?, val allSites: Boolean, private val covered: Set<String>) {
        /** The given filters that no moon table covers. */
        fun uncovered(filters: List<String>): List<String> = filters.filter { it !in covered }
    }

    /** Orders samples by their highest peak, highest first. */
    class PeakComparator : Comparator<CurveSample> {
        override fun compare(o1: CurveSample, o2: CurveSample): Int {
            // The arguments are swapped so higher peaks sort first; an empty peaks throws.
            return compareValues(o2.peaks.max(), o1.peaks.max())
        }
    }
}
