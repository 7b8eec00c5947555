package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * The inspector's one result: the scanned night output folders, sorted by [Finding.folder].
 */
data class NightFolderAudit(
    val findings: List<Finding>,
) {
    /** The folders whose finding is usable as a starting point. */
    fun usableFolders(): Set<String> = findings.filterTo(mutableSetOf()) { it.isUsable }.map { it.folder }.toSet()

    /** The finding for one folder, if any. */
    fun findByFolder(folder: String): Finding? = findings.firstOrNull { it.folder == folder }

    /** One scanned entry. */
    sealed interface Finding {
        val folder: String

        val isUsable: Boolean
    }

    /** A folder without a record. */
    data class NoRecord(
        override val folder: String,
    ) : Finding {
        override val isUsable: Boolean
            get() = true
    }

    /** A folder whose record names no usable night. */
    data class Unusable(
        override val folder: String,
    ) : Finding {
        override val isUsable: Boolean
            get() = true
    }

    /** A folder whose record claims a night that is not owned by this folder. */
    data class OtherNight(
        override val folder: String,
        val night: String,
        val nightFolderExists: Boolean,
    ) : Finding {
        override val isUsable: Boolean
            get() = true
    }

    /** An owned folder whose record could not be read. */
    data class UnreadableNight(
        override val folder: String,
    ) : Finding {
        /**
         * This is the only finding that is not usable. Every other kind reports true.
         */
        override val isUsable: Boolean
            get() = false
    }

    companion object {
        /** An audit that found nothing. */
        val EMPTY = NightFolderAudit(emptyList())

        /**
         * Builds the findings for the read records (keyed by folder name) and, once any night is
         * owned, for the scanned folders without a record; sorted by folder.
         */
        fun audit(
            records: Map<String, FolderReadResult>,
            relativeFolders: Set<String>,
        ): NightFolderAudit {
            val owners = NightFolderRecord.collectNights(records)
            val findings = ArrayList<Finding>()
            for ((folder, result) in records) {
                // Owned folders get a finding only when their record is unreadable. A readable
                // owned folder is not listed at all.
                if (owners.containsKey(folder)) {
                    if (result is FolderReadResult.Unreadable) {
                        findings.add(UnreadableNight(folder))
                    }
                    continue
                }
                // An unreadable record, a record without a night, or a night that does not
                // normalize all become Unusable.
                val night = (result as? FolderReadResult.Readable)?.record?.night?.let(NightFolderRecord::normalizeNight)
                // nightFolderExists is true when some owning folder already holds this same night.
                findings.add(if (night != null) OtherNight(folder, night, owners.containsValue(night)) else Unusable(folder))
            }
            // first launch: nothing owns a night yet, so record-less folders are not listed
            if (owners.isNotEmpty()) {
                for (folder in relativeFolders) {
                    // usable names only
                    if (!records.containsKey(folder) && NightFolderRecord.normalizeNight(folder) == folder) {
                        findings.add(NoRecord(folder))
                    }
                }
            }
            // Sorting makes the result independent of the iteration order of the records map.
            return NightFolderAudit(findings.sortedBy { it.folder })
        }

        /**
         * The routed paths whose value is already claimed by an unrouted record or by an earlier
         * routed one (corrupt records first, each list in path order).
         */
        fun duplicateFolders(
            records: List<Pair<Path, Long?>>,
            corruptRecords: List<Pair<Path, Long?>>,
            routedDuplicates: Set<Path>,
        ): Set<Path> {
            // Without routed paths nothing can be a duplicate, so the scan is skipped.
            if (routedDuplicates.isEmpty()) return emptySet()
            // Null values are never claimed, so a path without a value never becomes a duplicate.
            val unroutedNights =
                (records + corruptRecords).mapNotNullTo(HashSet()) { (path, night) ->
                    night.takeIf { path !in routedDuplicates }
                }
            val duplicates = HashSet<Path>()
            // Corrupt records are visited before readable ones, each sorted by path text, so the
            // first routed path to claim a value keeps it. Example: unrouted claims 5 and routed
            // a=5, b=7, c=7 gives {a, c}.
            for ((path, night) in
                corruptRecords.filter { it.first in routedDuplicates }.sortedBy { it.first.toString() } +
                    records.filter { it.first in routedDuplicates }.sortedBy { it.first.toString() }) {
                // a value that is already claimed makes this path a duplicate
                if (night != null && !unroutedNights.add(night)) {
                    duplicates.add(path)
                }
            }
            return duplicates
        }

        /** The values of the routed records that no unrouted record claims. */
        fun orphanSizes(
            allRecords: List<Pair<Path, Long?>>,
            routedDuplicates: Set<Path>,
        ): Set<Long> {
            if (routedDuplicates.isEmpty()) return emptySet()
            // Example: routed values {3, 4} and unrouted values {4} give {3}. Null values are
            // dropped on both sides.
            val (orphans, nonOrphans) = allRecords.partition { (path, _) -> path in routedDuplicates }
            return orphans.mapNotNull { it.second }.toSet() - nonOrphans.mapNotNullTo(HashSet()) { it.second }
        }

        /** Top-level directory names under [root] containing at least one scanned file. */
        internal fun relativeFolders(
            root: Path,
            scannedPaths: Iterable<Path>,
        ): Set<String> =
            scannedPaths
                .mapNotNullTo(LinkedHashSet()) { p -> topLevelFolder(root, p) }

        /**
         * The first name of [path] relative to [root], or null when it cannot be relativized, lies
         * directly in [root], or leaves it.
         */
        fun topLevelFolder(
            root: Path,
            path: Path,
        ): String? {
            // Paths that cannot be related, such as one absolute and one relative, throw here and
            // yield null.
            val relative = runCatching { root.relativize(path) }.getOrNull() ?: return null
            // A single name is a file directly in root. Example: root/a.txt gives null and
            // root/n1/a.txt gives "n1".
            if (relative.nameCount < 2) return null
            val name = relative.getName(0).toString()
            // A leading ".." means the path lies outside root.
            return name.takeIf { it != ".." && it.isNotEmpty() }
        }
    }
}
