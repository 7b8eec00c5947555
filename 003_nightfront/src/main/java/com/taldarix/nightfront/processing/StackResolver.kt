package com.taldarix.nightfront.processing

import java.util.IdentityHashMap

/**
 * Restores the night of stacked masters whose paths all name the same night
 * folder under the index root.
 */
object StackResolver {
    /**
     * A blank name falls back to "Stacked". Backslashes split like slashes, and empty segments are
     * dropped, so "a\\b//c" gives [a, b, c].
     */
    fun splitSegments(folderName: String): List<String> {
        val key = folderName.trim().ifEmpty { "Stacked" }
        return key.replace('\\', '/').split('/').filter { it.isNotEmpty() }
    }

    /**
     * The night shared by all of [master]'s paths under [root], or `null` when
     * the master already has a night, has no paths, a path does not match, the
     * paths disagree, or the night is reserved.
     */
    fun restoreName(master: StackedMaster, root: String): String? {
        if (master.unit.night != null || master.paths.isEmpty()) return null
        val sourceSegments = splitSegments(root)
        val sourceKeys = sourceSegments.map(NameKey::of)
        var current: String? = null
        for (path in master.paths) {
            val folder = matchSegments(path, sourceKeys) ?: return null
            // Every path must name the same night folder, or the master stays unresolved.
            if (current != null && current != folder) return null
            current = folder
        }
        val night = current ?: return null
        return night.takeIf { !FolderNamer.isReserved(it, master.unit.folderName) }
    }

    private fun matchSegments(masterPath: String, sourceKeys: List<String>): String? {
        // Only relative paths with forward slashes can match. Rooted, drive-style and backslash
        // paths are rejected.
        if (masterPath.isEmpty() || masterPath.startsWith("/") || masterPath.startsWith("\\") ||
            masterPath.contains(':') || masterPath.contains('\\')
        ) return null
        val parts = masterPath.split('/')
        val folderIndex = sourceKeys.size
        // The path must be the root segments, then the night folder, then a file name. Root
        // "Stacked" needs "Stacked/<night>/file", which has 3 parts.
        if (parts.size != sourceKeys.size + 2 || parts.last().isEmpty()) return null
        if (sourceKeys.indices.any { NameKey.of(parts[it]) != sourceKeys[it] }) return null
        return NightFolderRecord.normalizeNight(parts[folderIndex])
    }

    fun classify(
        index: ProcessingIndex,
        proven: (String, StackedMaster) -> Boolean,
        fullScanScope: Set<String>?,
    ): Map<StackedMaster, RestoreOutcome> {
        // Keys are compared by identity, so equal masters in different stacks keep separate
        // outcomes.
        val outcomes = IdentityHashMap<StackedMaster, RestoreOutcome>()
        for ((lightKey, lights) in index.stackedLights) {
            val candidates = IdentityHashMap<StackedMaster, String>()
            for (master in lights.masters) {
                if (master.unit.night != null || !proven(lightKey, master)) continue
                restoreName(master, index.root)?.let { candidates[master] = it }
            }
            if (candidates.isEmpty()) continue
            // Units and paths still held by the stack's other masters.
            val remainingMasters = lights.masters.filter {
                !candidates.containsKey(it)
            }
            val remainingUnits = remainingMasters.mapTo(HashSet()) { it.unit }
            val remainingPaths = remainingMasters.flatMapTo(HashSet()) { it.paths }
            candidates.forEach { (master, folder) ->
                val restored = master.copy(unit = master.unit.copy(night = folder))
                outcomes[master] = when {
                    // The scope check comes first. A master outside the scope is dropped even when
                    // it would otherwise restore.
                    fullScanScope != null && lightKey !in fullScanScope -> {
                        RestoreOutcome.Dropped(folder, restored)
                    }
                    restored.unit in remainingUnits || master.paths.any { it in remainingPaths } ->
                        RestoreOutcome.Yielded(folder, restored)
                    else -> RestoreOutcome.Restored(folder, restored)
                }
            }
        }
        return outcomes
    }

    /**
     * Applies [classify]: restored masters replace their originals, yielded and
     * dropped ones are removed, and a stack left empty outside a non-null
     * [fullScanScope] is left out.
     */
    fun applyOutcomes(
        index: ProcessingIndex,
        proven: (String, StackedMaster) -> Boolean,
        fullScanScope: Set<String>? = null,
    ): ProcessingIndex {
        val outcomes = classify(index, proven, fullScanScope)
        // With no outcomes, the same index instance is returned.
        if (outcomes.isEmpty()) return index
        val out = LinkedHashMap<String, StackedLights>()
        for ((key, lights) in index.stackedLights) {
            if (lights.masters.none { outcomes.containsKey(it) }) {
                out[key] = lights
                continue
            }
            val masters = lights.masters.mapNotNull { master ->
                when (val outcome = outcomes[master]) {
                    null -> master
                    is RestoreOutcome.Restored -> outcome.restored
                    is RestoreOutcome.Yielded -> null
                    is RestoreOutcome.Dropped -> null
                }
            }
            // An emptied stack is left out only when a scope is given and its key lies outside it.
            if (masters.isNotEmpty() || fullScanScope == null || key in fullScanScope) {
                out[key] = lights.copy(masters = masters)
            }
        }
        return index.copy(stackedLights = out)
    }

    sealed interface RestoreOutcome {
        /** Outside the full-scan scope: the master is removed. */
        data class Dropped(
            val night: String,
            val restored: StackedMaster,
        ) : RestoreOutcome

        /** The master takes its restored night. */
        data class Restored(
            val night: String,
            val restored: StackedMaster,
        ) : RestoreOutcome

        /**
         * Another master of the same stack holds the restored unit or one of
         * its paths: the master is removed.
         */
        data class Yielded(
            val night: String,
            val restored: StackedMaster,
        ) : RestoreOutcome
    }
}
