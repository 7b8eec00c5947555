package com.taldarix.nightfront.processing

/**
 * A folder's observable record state for onboarding.
 */
sealed interface FolderReadResult {
    /**
     * The normalized night for the folder [name], or null when it does not normalize or, for a
     * readable record, is not the night that record claims.
     */
    fun nightName(name: String): String?

    /** Record present and valid. */
    data class Readable(
        val record: NightFolderRecord,
    ) : FolderReadResult {
        // The normalized name is returned only when it equals the night the record claims.
        override fun nightName(name: String): String? =
            NightFolderRecord.normalizeNight(name)?.takeIf { record.night == it }
    }

    /** Record present but unreadable, with the reason. */
    data class Unreadable(
        val reason: String,
    ) : FolderReadResult {
        /**
         * With no readable record there is nothing to compare against, so normalizing alone
         * decides.
         */
        override fun nightName(name: String): String? = NightFolderRecord.normalizeNight(name)
    }
}
