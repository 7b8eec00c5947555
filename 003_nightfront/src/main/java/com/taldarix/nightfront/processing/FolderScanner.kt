package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.FolderScanModels.FolderSnapshot
import com.taldarix.nightfront.processing.FolderScanModels.RunSummary
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

/** Filesystem and index-file probes over night folders, run folders and the rig index, each one
 *  answering one question or running one mechanical step. */
internal object FolderScanner {

    /** The names of the entries directly under [root]. A missing or unreadable root yields an empty set. */
    fun listChildNames(root: Path): Set<String> =
        runCatching {
            if (!Files.exists(root)) emptySet() else Files.newDirectoryStream(root).use { it.map { p -> p.fileName.toString() }.toSet() }
        }.getOrDefault(emptySet())

    /** Measured size of each night's [folderName] folder under [rootDir] (keyed by night name), for the
     *  nights named by the folder records. A missing or unreadable root yields an empty map. */
    fun sizesByFolder(rootDir: Path, folderName: String): Map<String, Long> =
        runCatching {
            if (!Files.isDirectory(rootDir)) {
                emptyMap()
            } else {
                // The night names are collected inside use, so the stream is closed before the
                // records are read.
                val nightNames = Files.newDirectoryStream(rootDir).use { ds ->
                    ds.filter { Files.isDirectory(it) }.map { it.fileName.toString() }
                }
                // Unreadable records are treated as no records, which gives an empty map.
                val records = NightFolderRecord.readRecords(rootDir, nightNames) ?: emptyMap()
                // Nights are sorted, and the LinkedHashMap keeps that alphabetical order.
                val nights = NightFolderRecord.collectNights(records).keys.sorted()
                nights.mapNotNull { night ->
                    val folder = rootDir.resolve(night).resolve(folderName)
                    // A folder whose measurement is not a MeasuredFile is left out rather than
                    // given size zero.
                    if (Files.isDirectory(folder)) (FileMeasurer.measure(folder) as? FileMeasure.MeasuredFile)?.let { night to it.size }
                    else null
                }.toMap(LinkedHashMap<String, Long>())
            }
        }.getOrDefault(emptyMap())

    /** The top-level night names of [queuePaths] under [rootDir] that match none of [folderNames]
     *  (case-insensitive). */
    fun filterNamesMatching(rootDir: Path, queuePaths: Collection<Path>, folderNames: Collection<String>): Set<String> =
        queuePaths.mapNotNullTo(LinkedHashSet()) { path ->
            DestinationResolver.topFolderName(path, rootDir, null)?.takeIf { night ->
                folderNames.none { it.equals(night, ignoreCase = true) }
            }
        }

    /** Measured size of the [folderName] folder in each night under [rootDir] whose name is one of
     *  [folderNames] (case-insensitive), keyed by night name. Hidden folders and nights that already have
     *  a folder record are skipped. An empty [folderNames], a missing root or a failed listing yields an
     *  empty map. */
    fun sizesOfMatchingFolders(rootDir: Path, folderName: String, folderNames: Set<String>): Map<String, Long> =
        runCatching {
            if (folderNames.isEmpty() || !Files.isDirectory(rootDir)) {
                emptyMap()
            } else {
                // Both sides are lowercased, so "Night1" and "night1" match.
                val wanted = folderNames.mapTo(HashSet()) { it.lowercase() }
                val nights = Files.newDirectoryStream(rootDir).use { ds ->
                    ds.filter { child ->
                        val name = child.fileName.toString()
                        // The "x" child stands for a path inside the night, so topFolderName is
                        // asked about this night with folderName; a null answer drops the night.
                        Files.isDirectory(child) &&
                            !name.startsWith(".") &&
                            name.lowercase() in wanted &&
                            DestinationResolver.topFolderName(child.resolve("x"), rootDir, folderName) != null &&
                            !Files.exists(NightFolderRecord.resolveRecordPath(child))
                    }.map { it.fileName.toString() }
                }
                // Sorting gives a stable key order in the returned map.
                nights.sorted().mapNotNull { night ->
                    val folder = rootDir.resolve(night).resolve(folderName)
                    if (!Files.isDirectory(folder)) null
                    else (FileMeasurer.measure(folder) as? FileMeasure.MeasuredFile)?.let { night to it.size }
                }.toMap(LinkedHashMap<String, Long>())
            }
        }.getOrDefault(emptyMap())

    /** True when any regular file exists anywhere under [root]. A missing root is false; a walk that
     *  fails reads as true. */
    fun hasRegularFile(root: Path): Boolean {
        if (!Files.exists(root)) return false
        return runCatching {
            // Any error during the walk, even after some paths were seen, reads as true, so an
            // unreadable tree is never taken for an empty one.
            Files.walk(root).use { paths -> paths.anyMatch { Files.isRegularFile(it) } }
        }.getOrDefault(true)
    }

    /** Whether [dir] is present yet its listing fails (permissions, access loss). A directory that does
     *  not exist is not flagged. */
    fun isUnreadableDirectory(dir: Path): Boolean =
        Files.exists(dir) &&
            runCatching { Files.newDirectoryStream(dir).use { it.count() }; false }.getOrDefault(true)

    /** Every immediate-child folder of [root], with its manifest and directly-listed files (name to size,
     *  the discard marker left out). An unreadable root yields an empty list; a child whose listing fails
     *  gets no files and is marked unreadable instead of being read as empty. */
    fun listFolderSnapshots(root: Path): List<FolderSnapshot> {
        if (!Files.exists(root)) return emptyList()
        return runCatching {
            Files.newDirectoryStream(root).use { ds ->
                ds.filter { Files.isDirectory(it) }
                    .map { dir ->
                        val listing = runCatching {
                            // Each child is listed in its own runCatching, so one unreadable
                            // folder still yields a snapshot instead of emptying the whole list.
                            Files.newDirectoryStream(dir).use { files ->
                                files.filter { Files.isRegularFile(it) && it.fileName.toString() != ManifestReader.FILE_NAME }
                                    .associate { it.fileName.toString() to Files.size(it) }
                            }
                        }
                        // The empty map from a failed listing is paired with listingUnreadable, so
                        // callers can tell it apart from a folder that really has no files.
                        FolderSnapshot(dir, ManifestReader.readManifest(dir), listing.getOrDefault(emptyMap()), listingUnreadable = listing.isFailure)
                    }
            }
        }.getOrDefault(emptyList())
    }

    /** Whether any result record under [outputRoot] still carries a null finishedAt — a run that stopped
     *  before it finished. A root that cannot be read reports true; a root with no result files reports
     *  false. */
    fun hasUnfinishedResult(outputRoot: Path): Boolean {
        if (!Files.exists(outputRoot)) return false
        // A failed listing or read counts as unfinished rather than finished.
        return runCatching {
            // The glob only covers direct children of outputRoot whose names contain "result" and
            // end in .json.
            Files.newDirectoryStream(outputRoot, "*result*.json").use { stream ->
                stream.any { file ->
                    Files.readString(file).replace(" ", "").contains("\"finishedAt\":null")
                }
            }
        }.getOrDefault(true)
    }

    /** [base] with the backslash-joined [folderKey] segments appended (both separators split). */
    fun resolveSegments(base: Path, folderKey: String): Path =
        folderKey.split('\\', '/').filter { it.isNotEmpty() }.fold(base) { path, segment -> path.resolve(segment) }

    /** Deletes [root] and everything under it, children before their parents; a missing root silently
     *  does nothing. @param root the folder to remove recursively. */
    fun deleteRecursively(root: Path) {
        if (!Files.exists(root)) return
        // Reverse natural path order puts every path after its descendants, so each directory is
        // already empty when Files.delete reaches it. A failure part-way throws and leaves the
        // rest in place.
        Files.walk(root).use { walk -> walk.sorted(Comparator.reverseOrder()).forEach { Files.delete(it) } }
    }

    /** The outcome of [deleteArchivedFolders]: how many paths were removed, whether the folder survived,
     *  and why any removal failed. @property removed paths deleted.
     *  @property folderRemains the cleaned folder itself still exists after cleanup.
     *  @property failures each deletion that threw, formatted as `<name>: <reason>`. */
    internal data class ArchivedDeletion(
        private val removed: Int,
        val folderRemains: Boolean,
        val failures: List<String>,
    )

    /** Deletes each existing path of [archivedPaths], then removes every empty directory under [rootDir]
     *  (deepest first, [rootDir] included). A failed deletion is collected and the loop continues.
     *  @param rootDir the folder being cleaned. @param archivedPaths the paths to delete. */
    fun deleteArchivedFolders(rootDir: Path, archivedPaths: List<Path>): ArchivedDeletion {
        val failures = mutableListOf<String>()
        var removed = 0
        /**
         * Each path gets its own runCatching, so one failed delete (for example a non-empty
         * directory) is recorded and the rest are still tried.
         */
        archivedPaths.forEach { archivedPath ->
            runCatching {
                if (Files.exists(archivedPath)) {
                    Files.delete(archivedPath)
                    removed++
                }
            }.onFailure { failures += "${archivedPath.fileName}: ${it.message ?: it::class.simpleName}" }
        }
        /**
         * A failed walk is swallowed; the outcome still reports whether rootDir survived.
         */
        runCatching {
            // The walk is collected and closed before anything is deleted. Deepest directories
            // come first, so a parent emptied by removing its children is itself removed in the
            // same pass, up to and including rootDir.
            val folders = Files.walk(rootDir).use { walk ->
                walk.filter { Files.isDirectory(it) }.sorted(Comparator.reverseOrder()).toList()
            }
            folders.forEach { folder ->
                runCatching { Files.newDirectoryStream(folder).use { if (!it.iterator().hasNext()) Files.delete(folder) } }
            }
        }
        /**
         * folderRemains is read after cleanup, so it is false only when the empty-folder pass
         * removed rootDir too.
         */
        return ArchivedDeletion(removed, Files.exists(rootDir), failures)
    }

    /** [absolute] relative to [root] with forward slashes, falling back to the absolute text. */
    fun relativePath(root: Path, absolute: Path): String =
        runCatching { root.relativize(absolute).toString() }.getOrElse { absolute.toString() }
            .replace('\\', '/')

    /** Renames [project]'s master records in its index from [absoluteKey] to [newRootPath], under the
     *  index lock. Returns why the records still name [absoluteKey] — an unreadable index, master
     *  annotations the index already holds, or a failed write — or null when the rename is stored or
     *  nothing changed. */
    fun describeIndexMismatch(project: ProjectEntry, absoluteKey: Path, newRootPath: Path): String? {
        // The lock is held across load, rename and write, so other holders of the same lock never
        // see or write a half-finished rename.
        synchronized(RigIndexStore.Instance.lock()) {
            val session = RigIndexStore.Instance.sessionFor(project)
            session.loadError?.let {
                return "${project.name}'s nightfront-processing.json could not be read ($it), so its master records still name ${ProjectKeys.keyOf(project.id, absoluteKey)}"
            }
            val result = session.index.replaceMasters(
                ProjectKeys.keyOf(project.id, absoluteKey),
                ProjectKeys.keyOf(project.id, newRootPath),
            )
            // Conflicting master annotations abort before any write, so the index on disk is left
            // unchanged.
            if (result.masters.isNotEmpty()) {
                return "${project.name}'s index already holds master annotations for ${result.masters.joinToString(", ") { "\"$it\"" }}, so this project's master records still name ${ProjectKeys.keyOf(project.id, absoluteKey)}"
            }
            // replaceMasters hands back the same instance when nothing matched, so the identity
            // check skips a needless write.
            if (result.index === session.index) return null // nothing was renamed
            RigIndexStore.Instance.writeIndex(project, result.index)?.let {
                return "${project.name}'s index could not be written ($it), so its master records still name ${ProjectKeys.keyOf(project.id, absoluteKey)}"
            }
            return null
        }
    }

    /** Describes every run folder of [run] found under its output roots; an unreadable output root
     *  contributes nothing. */
    fun describeRunFolders(run: ProcessingRun, roots: List<Path>): List<RunSummary> =
        ProcessingRunDirs.runDirsOf(run, roots).flatMap { outputRoot ->
            runCatching {
                // An output root whose listing fails contributes an empty list. A run folder that
                // cannot be measured reports size 0.
                Files.newDirectoryStream(outputRoot).use { ds ->
                    ds.filter { Files.isDirectory(it) }
                        .map { dir ->
                            RunSummary(
                                dir = dir,
                                name = ProcessingRunDirs.runNameOf(dir),
                                sizeBytes = (FileMeasurer.measure(dir) as? FileMeasure.MeasuredFile)?.size ?: 0L,
                                isUnfinished = hasUnfinishedResult(dir),
                                isDisabled = ProcessingRunDirs.isRunDisabled(dir),
                            )
                        }.toList()
                }
            }.getOrDefault(emptyList())
        }

    /** The run-folder paths (as display strings) of [run] that exist yet cannot be read. */
    fun findUnreadableRunDirs(run: ProcessingRun, roots: List<Path>): List<String> =
        ProcessingRunDirs.runDirsOf(run, roots)
            .filter { dir ->
                Files.exists(dir) &&
                    runCatching { Files.newDirectoryStream(dir).use { it.count() }; false }.getOrDefault(true)
            }
            .map { it.toString() }

}
