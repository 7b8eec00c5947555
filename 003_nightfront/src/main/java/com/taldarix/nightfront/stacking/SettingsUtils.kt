package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.ninalog.StoredSettings
import java.nio.file.Path
import java.time.Instant

// Keeps the first occurrence of each path, comparing paths by their normalized absolute form.
fun mergeDistinctPaths(first: List<Path>, second: List<Path>): List<Path> {
    val seen = HashSet<Path>()
    // Only the dedup key is normalized; kept entries stay as given, with entries from first
    // winning.
    return (first + second).filter { seen.add(it.toAbsolutePath().normalize()) }
}

/**
 * The timestamp defaults to the current instant, taken anew at each call.
 */
fun createStoredSettings(state: AnalysisState, timestamp: Instant = Instant.now()): StoredSettings {
    return StoredSettings.create(
        timestamp,
        AnalysisSettings.from(state),
        AnalysisSettings.zoneFor(state)
    )
}
