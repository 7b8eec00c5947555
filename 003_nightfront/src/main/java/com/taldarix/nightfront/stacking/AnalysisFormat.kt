package com.taldarix.nightfront.stacking

internal object AnalysisFormat {

    /** Orders samples by their highest peak, highest first. */
    class PeakComparator : Comparator<CurveSample> {
        override fun compare(o1: CurveSample, o2: CurveSample): Int {
            // The arguments are swapped so higher peaks sort first; an empty peaks throws.
            return compareValues(o2.peaks.max(), o1.peaks.max())
        }
    }
}
