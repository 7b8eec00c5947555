package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SiteEntryConfig

// Field-level three-way merge of one site. Given this tab's original and
// edited snapshots plus the disk's current entry for that same site, it writes
// only the fields this tab actually changed, so field edits another tab saved
// meanwhile survive instead of being flattened.
object SiteConfigMerger {

    // diskHome stands in for the location when the disk entry carries none.
    // With extrasTaken, the extras are only written onto an entry that already
    // has some.
    fun mergeChanges(
        disk: SiteEntryConfig,
        committed: SiteChange,
        mine: SiteChange,
        diskHome: LocationConfig,
        extrasTaken: Boolean,
    ): SiteEntryConfig {
        // With no edits in this tab, the disk entry is returned as is, so other tabs' saves are
        // never touched.
        if (committed == mine) return disk
        var merged = disk
        val locationChanged = committed.displayName != mine.displayName ||
            committed.latitude != mine.latitude ||
            committed.longitude != mine.longitude ||
            committed.elevationM != mine.elevationM ||
            committed.timezoneId != mine.timezoneId ||
            committed.elevationSource != mine.elevationSource
        if (locationChanged) {
            // With no location on disk, every location field this tab left alone comes from
            // diskHome.
            var home = disk.location ?: diskHome
            if (committed.displayName != mine.displayName)
                home = home.copy(displayName = mine.displayName)
            // Latitude and longitude are written as a pair, so an edit to either one carries both
            // of this tab's values.
            if (committed.latitude != mine.latitude || committed.longitude != mine.longitude)
                home = home.copy(latitude = mine.latitude, longitude = mine.longitude)
            if (committed.elevationM != mine.elevationM)
                home = home.copy(elevationM = mine.elevationM)
            if (committed.timezoneId != mine.timezoneId) {
                // A blank timezone clears the field.
                val tz = mine.timezoneId.trim().ifBlank { null }
                home = home.copy(timezoneId = tz)
            }
            if (committed.elevationSource != mine.elevationSource)
                home = home.copy(elevationSource = mine.elevationSource)
            merged = merged.copy(location = home)
            // The entry's own name follows the location's. A blank name becomes null here, but the
            // location keeps it as typed.
            if (committed.displayName != mine.displayName)
                merged = merged.copy(displayName = mine.displayName.ifBlank { null })
        }
        if (committed.horizon != mine.horizon)
            merged = merged.copy(horizon = mine.horizon)
        if (committed.limitingMagnitude != mine.limitingMagnitude)
            merged = merged.copy(limitingMagnitude = mine.limitingMagnitude)
        // The name and the steps move together. An empty sequence is stored as null.
        if (committed.sequenceName != mine.sequenceName || committed.sequence != mine.sequence)
            merged = merged.copy(
                sequenceName = mine.sequenceName,
                sequence = mine.sequence.ifEmpty { null },
            )
        if (committed.siteExtras != mine.siteExtras) {
            // With extrasTaken and no extras on disk, the result stays null rather than taking
            // this tab's extras.
            val extras = if (extrasTaken) disk.siteExtras?.let { mine.siteExtras } else mine.siteExtras
            merged = merged.copy(siteExtras = extras)
        }
        // An equal result hands back the disk instance itself, just as when nothing was edited.
        return if (merged == disk) disk else merged
    }
}
