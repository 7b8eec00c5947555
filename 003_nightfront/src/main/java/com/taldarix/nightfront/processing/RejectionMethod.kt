package com.taldarix.nightfront.processing

/**
 * The rejection algorithms a run can use, each with its id,
 * its label and its PixInsight name; [AUTO] has no PixInsight
 * name.
 */
enum class RejectionMethod(val id: String, val label: String, val pjsrName: String?) {
    AUTO("auto", "Auto", null),
    PERCENTILE_CLIP("percentile", "Percentile clipping", "PercentileClip"),
    SIGMA_CLIP("sigma", "Sigma clipping", "SigmaClip"),
    WINSORIZED_SIGMA_CLIP("winsorized", "Winsorized sigma clipping", "WinsorizedSigmaClip"),
    AVERAGED_SIGMA_CLIP("averaged-sigma", "Averaged sigma clipping", "AveragedSigmaClip"),
    LINEAR_FIT("linear-fit", "Linear fit clipping", "LinearFit"),
    ESD("esd", "Generalized ESD", "Rejection_ESD"),
    RCR("rcr", "Robust Chauvenet (RCR)", "Rejection_RCR"),
    ;

    /**
     * Matching is exact and case-sensitive, and the first entry with a matching id wins, so ids
     * must stay distinct; renaming an id makes stored values read back as AUTO.
     */
    companion object {
        /** Unknown or missing ids fall back to [AUTO]. */
        fun fromId(id: String?): RejectionMethod =
            entries.firstOrNull { it.id == id } ?: AUTO
    }
}
