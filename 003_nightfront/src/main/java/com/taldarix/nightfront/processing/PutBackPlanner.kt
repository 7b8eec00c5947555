package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Plans which loose night frames move back into the one night folder that
 * still lists their capture night.
 */
object PutBackPlanner {

    /** One loose frame to move into its night folder. */
    data class PutBack(
        /** The night folder it rejoins. */
        val folder: Path,
        /** The night it belongs to. */
        val dateObsMillis: Long,
    ) {
        /** The night folder's name. */
        val folderName: String get() = folder.fileName.toString()
    }

    /**
     * @param putBack loose frames to relocate, keyed by their path.
     * @param stayFlat frames of a repaired night that no folder lists as a candidate.
     * @param duplicated frames whose night has candidate folders but no
     * unambiguous move.
     */
    data class Found(
        val putBack: Map<Path, PutBack>,
        val stayFlat: Int,
        val duplicated: Int,
    ) {
        companion object {
            val EMPTY = Found(emptyMap(), 0, 0)
        }
    }

    /**
     * Plans the put-backs for the loose [nightFrames] (path and capture night,
     * null where unknown) under [target], from the records read in [folders].
     * Frames of a night in [adopted] are never moved.
     */
    fun planPutBacks(
        target: Path,
        folders: Map<String, FolderReadResult>,
        nightFrames: List<Pair<Path, Long?>>,
        adopted: Set<Long>,
    ): Found {
        // With no loose frames there is nothing to match, so the folder records are never read.
        if (nightFrames.isEmpty()) return Found.EMPTY
        val records = NightFolderRecord.collectNights(folders)

        // Every repaired night, and each other captured night with the folders
        // that still list it.
        val repairedStamp = HashSet<Long>()
        val candidates = HashMap<Long, MutableSet<String>>()
        // Folders are visited in sorted name order, so each night's candidate set lists its
        // folders in a fixed order. Folders that cannot be read, or whose record version is above
        // 1, add nothing.
        for (folderName in records.keys.sorted()) {
            val record = (folders[folderName] as? FolderReadResult.Readable)?.record ?: continue
            if (record.version > 1) continue
            // A night that a folder marks as repaired is never a candidate from that folder.
            // Another folder can still offer it.
            val stamped = record.repairedDateObsMillis.toHashSet()
            repairedStamp.addAll(stamped)
            for (night in record.dateObsMillis) {
                if (night !in stamped) candidates.getOrPut(night) { LinkedHashSet() }.add(folderName)
            }
        }
        if (candidates.isEmpty() && repairedStamp.isEmpty()) return Found.EMPTY

        // How many loose frames share each capture night.
        val loosePerNight =
            nightFrames.mapNotNull { it.second }
                .groupingBy { it }.eachCount()

        val putBack = LinkedHashMap<Path, PutBack>()
        var stayFlat = 0
        var duplicated = 0
        for ((source, dateObs) in nightFrames) {
            if (dateObs != null) {
                val homes = candidates[dateObs]
                if (homes != null) {
                    // A frame moves only when exactly one folder lists its night, it is the only
                    // loose frame of that night, and the night is not adopted. Two loose frames of
                    // one night both count as duplicated.
                    if (homes.size == 1 && loosePerNight[dateObs] == 1 && dateObs !in adopted) {
                        val folderName = homes.single()
                        putBack[source] = PutBack(target.resolve(folderName), dateObs)
                    } else {
                        duplicated++
                    }
                } else if (dateObs in repairedStamp) {
                    stayFlat++
                }
            }
        }
        return Found(putBack, stayFlat, duplicated)
    }

}
