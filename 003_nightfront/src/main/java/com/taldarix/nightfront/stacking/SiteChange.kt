package com.taldarix.nightfront.stacking

/** One tab's editable snapshot of a site, compared field by field when the tab saves. */
data class SiteChange(
    val displayName: String,
    val latitude: Double,
    val longitude: Double,
    val elevationM: Double?,
    val timezoneId: String,
    val elevationSource: String?,
    val horizon: String?,
    val limitingMagnitude: Double?,
    val sequenceName: String?,
    val sequence: List<String>,
    val siteExtras: Map<String, String>,
)

/** How many sites another tab added, edited and deleted on disk, that this tab's save would undo. */
data class ChangeCounts(val total: Int, val addedHere: Int, val editedHere: Int, val deletedHere: Int)

/** One site entry of a loaded site file. */
class SiteStamp(val name: String)
