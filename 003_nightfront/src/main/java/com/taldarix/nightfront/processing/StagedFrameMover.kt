package com.taldarix.nightfront.processing

import java.nio.file.CopyOption
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Moves frames from a staging folder into the project library and matches frames against the
 * files already on disk for stacking and copy-back.
 */
object StagedFrameMover {
    /**
     * Moves every regular file under [stagingRoot] to the same relative path under [libraryRoot],
     * replacing what is already there, then removes the directories left empty in staging.
     * Per-file failures are collected in the report. A staging folder that cannot be listed
     * yields a single failure for [stagingRoot].
     */
    fun moveFromStaging(
        stagingRoot: Path,
        libraryRoot: Path,
        onNote: (String) -> Unit,
    ): MoveReport {
        // A missing staging folder is not a failure.
        if (!Files.isDirectory(stagingRoot)) {
            return MoveReport(moved = emptyList(), failures = emptyList())
        }
        val moved = mutableListOf<Moved>()
        val failures = mutableListOf<Failure>()
        val note = FileCopier.Progress()

        val staged =
            try {
                // Staging is listed once, before any file is placed, and use closes the walk
                // stream.
                Files.walk(stagingRoot).use { stream -> stream.filter { Files.isRegularFile(it) }.toList() }
            } catch (t: Throwable) {
                // Could not even list staging.
                return MoveReport(emptyList(), listOf(Failure(stagingRoot, t.message ?: t::class.simpleName ?: "unreadable")))
            }

        for (file in staged) {
            val rel = runCatching { stagingRoot.relativize(file).toString() }.getOrNull()
            // An empty relative path would resolve to libraryRoot itself.
            if (rel.isNullOrEmpty()) {
                failures += Failure(file, "could not place it relative to the staging folder")
                continue
            }
            val landed = libraryRoot.resolve(rel)
            try {
                landed.parent?.let { Files.createDirectories(it) }
                // REPLACE_EXISTING overwrites a library file at the same relative path.
                FileCopier.move(file, landed, arrayOf<CopyOption>(StandardCopyOption.REPLACE_EXISTING), note)
                moved += Moved(staged = file, landed = landed)
            } catch (t: Throwable) {
                failures += Failure(file, t.message ?: t::class.simpleName ?: "move failed")
            }
        }
        // This runs even after failures, and directories that still hold a file stay in place.
        deleteEmptyDirs(stagingRoot)
        note.message()?.let { onNote(it) }
        return MoveReport(moved, failures)
    }

    /**
     * Splits [onDisk] by the project [scopes] it lies under. A file outside every scope is kept.
     * Inside a scope with nights, a file is kept when a night- and date-matched output exists under
     * the scope's output root; otherwise, when exactly one output pairs with it across nights, it is
     * reported in [OnDisk.acrossOnly] and dropped. In a scope without nights a file is kept when one
     * of its alias names is found under the output root. An output root that cannot be read keeps
     * all of the scope's files.
     */
    fun partitionByOutputs(
        onDisk: Set<Path>,
        scopes: List<ProjectScope>,
        filesUnder: (Path) -> Map<String, List<Path>>? = StagedFrameMover::filesUnder,
        fileNamesUnder: (Path) -> Set<String>? = StagedFrameMover::fileNamesUnder,
    ): OnDisk {
        // Without files or scopes everything is kept and nothing is reported as across-only.
        if (onDisk.isEmpty() || scopes.isEmpty()) return OnDisk(onDisk, emptySet())
        val keep = LinkedHashSet<Path>() // files that still match an output on disk
        val alone = LinkedHashSet<Path>() // files whose only match is a single output across nights
        val partitioned = LinkedHashSet<Path>() // every on-disk file that lies under some scope
        for (scope in scopes) {
            // startsWith compares whole path elements, so /proj2 does not lie under /proj. A file
            // under several scopes is judged by each of them.
            val mine = onDisk.filterTo(LinkedHashSet()) { it.startsWith(scope.projectRoot) }
            if (mine.isEmpty()) continue
            partitioned.addAll(mine)
            if (scope.nights.nights.isEmpty()) {
                // Without nights a file survives iff one of its alias names is found under the output root.
                val names = fileNamesUnder(scope.outputRoot)?.mapTo(HashSet()) { NameKey.of(it) }
                // A null result means the output root could not be read, so the files are kept
                // instead of dropped.
                if (names == null) {
                    keep.addAll(mine)
                } else {
                    keep.addAll(mine.filter { path -> AliasTable.namesOf(path).any { NameKey.of(it) in names } })
                }
                continue
            }
            val outputs = filesUnder(scope.outputRoot)
            // An unreadable output root keeps all files. A missing one reads as an empty map, so
            // none of its scope's files are kept.
            if (outputs == null) {
                keep.addAll(mine)
                continue
            }
            for (path in mine) {
                val night = scope.nightOf(path)
                val onDate = scope.dates.ofLight(path)
                val withinNight = candidatesFor(path, outputs, emptyList(), night, scope.nights, onDate, scope.dates.ofCopy)
                if (withinNight.isNotEmpty()) {
                    keep.add(path)
                    continue
                }
                // No match within its night: count the outputs it pairs with across nights.
                val visible = candidatesWithDates(path, outputs, scope.dates)
                // A file with no match, or with several across-night matches, ends up neither kept
                // nor in acrossOnly, so it is dropped.
                if (visible.size == 1) {
                    alone.add(path)
                }
            }
        }
        // A file outside every scope is kept.
        return OnDisk(keep + (onDisk - partitioned), alone)
    }

    /** Where [target]'s calibrated lights are staged: its folder, or the [stagingLayout] subfolder of it. */
    fun stagingFor(target: com.taldarix.nightfront.stacking.StackJob.Target, stagingLayout: String): Path =
        if (stagingLayout.isBlank()) target.folder else target.folder.resolve(stagingLayout)

    /** The file names of every regular file under [root], or null when the tree cannot be read. */
    fun fileNamesUnder(root: Path): Set<String>? = filesUnder(root)?.values?.flatten()?.map { it.fileName.toString() }?.toSet()

    /**
     * The regular files under [root] (recursively), grouped by the [NameKey] of their file names.
     * Empty when [root] does not exist, null when it cannot be walked.
     */
    fun filesUnder(root: Path): Map<String, List<Path>>? {
        if (!Files.exists(root)) return emptyMap()
        return runCatching {
            Files.walk(root)
                .use { stream -> stream.filter { Files.isRegularFile(it) }.toList() }
                .groupBy { NameKey.of(it.fileName.toString()) }
        }.getOrNull()
    }

    /** Every file in [filesUnder] found under one of the alias names of [path], without repeats. */
    fun nameMatches(path: Path, filesUnder: Map<String, List<Path>>): List<Path> =
        AliasTable.namesOf(path).flatMap { filesUnder[NameKey.of(it)].orEmpty() }.distinct()

    /** The frame's DATE-OBS as epoch millis, or null when it is missing or cannot be read. */
    fun readDateObs(path: Path): Long? =
        runCatching {
            when (val probe = FitsProbe.probe(path)) {
                is ProbeResult.Readable -> FrameReader.read(path, probe.header).observedAt?.toEpochMilli()
                is ProbeResult.Unreadable -> null
            }
        }.getOrNull()

    /** Date rules: how light frames and on-disk copies are dated, and which pair across nights. */
    class DateRules(
        /** DATE-OBS of a light frame (epoch millis), or null when unknown. */
        val ofLight: (Path) -> Long?,
        /** DATE-OBS of an on-disk copy (epoch millis), or null when unknown. */
        val ofCopy: (Path) -> Long?,
        /** Whether a light frame and an on-disk file pair across nights. */
        val pairsAcross: (Path, Path) -> Boolean = ::neverAcross,
    ) {
        companion object {
            /** No dates, nothing pairs across nights. */
            val defaults: DateRules = DateRules({ noLightDate(it) }, { noCopyDate(it) })

            /**
             * Rules built from [frames]. Light dates come from the frames themselves. A copy is dated
             * (by [readDate], unless [isCalibrated]) only when it lies outside every night folder and
             * its name matches a frame that has a night; readings are cached per path. A light frame
             * pairs with a copy across nights when the light has a night, is the only frame of its
             * date, the copy lies outside every night folder, the copy's name matches no undated
             * night-less frame, and the copy carries the same date.
             */
            fun build(
                frames: List<LightFrame>,
                nightOf: (Path) -> String?,
                nights: CopyNights,
                isCalibrated: (Path) -> Boolean,
                readDate: (Path) -> Long? = StagedFrameMover::readDateObs,
            ): DateRules {
                // Without nights, no file is dated and nothing pairs across nights.
                if (nights.nights.isEmpty()) return defaults
                val lightDates = frames.associate { it.path to it.observedAt?.toEpochMilli() }
                // Name keys of the frames that have a night.
                val nightKeys = frames.filter { nightOf(it.path) != null }
                    .flatMapTo(HashSet()) { frame -> AliasTable.namesOf(frame.path).map { NameKey.of(it) } }
                val copyCache = HashMap<Path, Long?>()
                val ofCopy: (Path) -> Long? = { path ->
                    if (nights.nightOf(path) != null) {
                        null
                    } else {
                        val key = path.fileName?.toString()?.let { NameKey.of(it) }
                        when {
                            // Only copies whose name matches a frame that has a night are ever
                            // read.
                            key !in nightKeys -> null
                            // containsKey lets a cached null count as read, so an unreadable or
                            // calibrated copy is not probed again.
                            copyCache.containsKey(path) -> copyCache[path]
                            else -> {
                                val date = if (isCalibrated(path)) null else readDate(path)
                                copyCache[path] = date
                                date
                            }
                        }
                    }
                }
                val lightGroups = frames
                    .mapNotNull { light -> light.observedAt?.let { it.toEpochMilli() to light.path } }
                    .groupBy({ it.first }, { it.second })
                // Name keys of the frames with neither a date nor a night.
                val noNightKeys = frames.filter { it.observedAt == null && nightOf(it.path) == null }
                    .flatMapTo(HashSet()) { frame -> AliasTable.namesOf(frame.path).map { NameKey.of(it) } }
                return DateRules(
                    { path -> lightDates[path] },
                    ofCopy,
                    { light, copy ->
                        val lightDate = lightDates[light]
                        if (lightDate == null || nightOf(light) == null || nights.nightOf(copy) != null) {
                            false
                        } else if (lightGroups[lightDate]?.singleOrNull() != light) {
                            false
                        } else {
                            val key = copy.fileName?.toString()?.let { NameKey.of(it) }
                            key !in noNightKeys && ofCopy(copy) == lightDate
                        }
                    },
                )
            }

            private fun noLightDate(path: Path): Long? = null

            private fun noCopyDate(path: Path): Long? = null

            private fun neverAcross(a: Path, b: Path): Boolean = false
        }
    }

    /**
     * The on-disk files under [filesUnder] that match [path] by alias name, lie in [night] and, when
     * nights are set and [lightDate] is known, carry no other date ([ofCopy]). When several match,
     * the first of [nightNames] that names a folder on some match narrows them to those matches.
     */
    fun candidatesFor(
        path: Path,
        filesUnder: Map<String, List<Path>>,
        nightNames: List<String?>,
        night: String?,
        nights: CopyNights,
        lightDate: Long?,
        ofCopy: (Path) -> Long?,
    ): List<Path> {
        // With no nights, or an unknown light date, no date filtering happens. A candidate whose
        // copy date is unknown always passes.
        val matches = nameMatches(path, filesUnder).filter { candidate ->
            nights.accepts(candidate, night) &&
                (nights.nights.isEmpty() || lightDate == null || ofCopy(candidate).let { it == null || it == lightDate })
        }
        if (matches.size <= 1) return matches
        // Order matters: the first night name that narrows the matches wins, and later names are
        // not tried.
        for (name in nightNames.filterNotNull().distinct()) {
            // Iterating a Path walks its name elements, so any folder on the candidate's path can
            // match the night name.
            val preferred = matches.filter { candidate -> candidate.any { NightNames.matches(it.toString(), name) } }
            if (preferred.isNotEmpty()) return preferred
        }
        return matches
    }

    /**
     * Joins each frame to its on-disk copy: the night- and date-matched candidates, else those that
     * pair across nights. None makes it not calibrated, several make it ambiguous.
     */
    fun joinForCopy(
        frames: List<Path>,
        filesUnder: Map<String, List<Path>>,
        nightNamesOf: (Path) -> List<String?>,
        nightOf: (Path) -> String?,
        nights: CopyNights,
        dates: DateRules,
    ): CopyJoin {
        val single = LinkedHashMap<Path, Path>()
        val notCalibrated = mutableListOf<Path>()
        val ambiguous = mutableListOf<Path>()
        frames.forEach { frame ->
            val same = candidatesFor(frame, filesUnder, nightNamesOf(frame), nightOf(frame), nights, dates.ofLight(frame), dates.ofCopy)
            // Across-night pairing is tried only when no candidate matches within the frame's
            // night.
            val shared = same.ifEmpty { candidatesWithDates(frame, filesUnder, dates) }
            when (shared.size) {
                0 -> notCalibrated.add(frame)
                1 -> single[frame] = shared.single()
                else -> ambiguous.add(frame) // several equally good candidates: refused, not guessed.
            }
        }
        return CopyJoin(single, notCalibrated, ambiguous)
    }

    /** The alias-name matches of [path] that pair with it across nights. */
    fun candidatesWithDates(path: Path, filesUnder: Map<String, List<Path>>, dates: DateRules): List<Path> =
        nameMatches(path, filesUnder).filter { dates.pairsAcross(path, it) }

    // Without nights no frame gets a night name.
    private fun noNightName(frame: LightFrame): String? = null

    private fun nightNameFor(
        nights: CopyNights,
        byDate: Map<Long, Set<String?>>,
        frame: LightFrame,
    ): String? {
        val named = frame.observedAt?.toEpochMilli()?.let(byDate::get)
        // A set holding only null yields null, not the folder the frame lies in.
        return if (named != null && named.size == 1) named.single() else nights.nightOf(frame.path)
    }

    /**
     * Night namer for frames. Without nights it names nothing. Otherwise a frame whose date maps to
     * exactly one night among [frames] takes that night, and any other frame the night folder it lies in.
     */
    fun nightNamer(frames: List<LightFrame>, nightOf: (Path) -> String?, nights: CopyNights): (LightFrame) -> String? {
        if (nights.nights.isEmpty()) {
            return ::noNightName
        }
        val byDate = HashMap<Long, MutableSet<String?>>()
        for (frame in frames) {
            val date = frame.observedAt?.toEpochMilli() ?: continue
            // A copy outside every night folder adds null to its date's set. That date then maps
            // to two names when another copy of it lies in a night, and no longer names a single
            // night.
            byDate.getOrPut(date) { mutableSetOf() }.add(nightOf(frame.path))
        }
        return { frame -> nightNameFor(nights, byDate, frame) }
    }

    /**
     * Builds the stack input from [frames]:
     * - [StackInput.withheld]: frames dated in [withheldDates];
     * - [StackInput.ofRejected]: frames dated in [rejectedDates] with no copy of that date;
     * - [StackInput.superseded]: a frame outside the night it is named for whose name and date
     *   match a frame lying in its named night;
     * - [StackInput.withoutOriginal]: where several frames share a date no copy has and exactly one
     *   of them lies in a night folder, the others;
     * - [StackInput.ambiguous]: such groups with no single frame in a night folder (they still stack).
     * Without nights only the withheld frames are set aside.
     */
    fun buildStackInput(
        frames: List<LightFrame>,
        copies: List<LightFrame>,
        nightOf: (Path) -> String?,
        nights: CopyNights,
        withheldDates: Set<Long>,
        rejectedDates: Set<Long>,
    ): StackInput {
        val withheld =
            if (withheldDates.isEmpty()) {
                emptyList()
            } else {
                frames.filter { it.observedAt?.toEpochMilli() in withheldDates }
            }
        // Withheld frames are removed first, so none of them lands in any other list.
        val rest = if (withheld.isEmpty()) frames else frames.filter { it.observedAt?.toEpochMilli() !in withheldDates }
        if (nights.nights.isEmpty()) {
            return StackInput(rest, withheld, emptyList(), emptyList())
        }
        val copyDates = copies.mapNotNullTo(HashSet()) { it.observedAt?.toEpochMilli() }
        // An undated frame is never counted as rejected.
        val ofRejected = rest.filter { frame ->
            frame.observedAt?.toEpochMilli()?.let { it !in copyDates && it in rejectedDates } == true
        }
        // Compares by identity, so only the exact instances chosen for ofRejected leave the stack,
        // even when another frame compares equal to one of them.
        val stacked = if (ofRejected.isEmpty()) rest else rest.filter { frame -> ofRejected.none { it === frame } }
        // Names come from the copies' dates, not from the frames being stacked.
        val namer = nightNamer(copies, nightOf, nights)
        val names = stacked.map { namer(it) }
        // A frame in no night folder whose name is also null counts as in its own night, because
        // null equals null.
        val inOwnNight = stacked.indices.map { nights.nightOf(stacked[it].path) == names[it] }
        val ownNightKeys = HashSet<Pair<String?, Long>>()
        for (index in stacked.indices) {
            val millis = stacked[index].observedAt?.toEpochMilli() ?: continue
            if (inOwnNight[index]) {
                ownNightKeys += names[index] to millis
            }
        }
        val keepers = HashMap<Long, Int>()
        val ambiguous = ArrayList<List<LightFrame>>()
        val byDate = stacked.indices.groupBy { stacked[it].observedAt?.toEpochMilli() }
        for ((date, indices) in byDate) {
            // Undated frames, dates that some copy carries, and dates held by a single frame never
            // form a group.
            if (date != null && date !in copyDates && indices.size >= 2) {
                // singleOrNull is null both when no frame of the date lies in a night folder and
                // when several do, so both cases end up in ambiguous.
                val tagged = indices.singleOrNull { nights.nightOf(stacked[it].path) != null }
                if (tagged != null) {
                    keepers[date] = tagged
                } else {
                    ambiguous += indices.map { stacked[it] }
                }
            }
        }
        val kept = ArrayList<LightFrame>(stacked.size)
        val superseded = ArrayList<LightFrame>()
        val withoutOriginal = ArrayList<LightFrame>()
        for (index in stacked.indices) {
            val millis = stacked[index].observedAt?.toEpochMilli()
            // The superseded check runs before the keeper check. A frame lying in its named night
            // never matches here, so a frame cannot supersede itself.
            if (!inOwnNight[index] && millis != null && (names[index] to millis) in ownNightKeys) {
                superseded += stacked[index]
                continue
            }
            if (millis != null) {
                val keeper = keepers[millis]
                // The tagged keeper itself stays in the stack. Only the other frames of its date
                // are set aside.
                if (keeper != null && keeper != index) {
                    withoutOriginal += stacked[index]
                    continue
                }
            }
            kept += stacked[index]
        }
        return StackInput(kept, withheld, superseded, ofRejected, withoutOriginal, ambiguous)
    }

    /** Deletes the empty directories under [root] (and [root] itself), deepest first; errors are ignored. */
    private fun deleteEmptyDirs(root: Path) {
        runCatching {
            val dirs = Files.walk(root).use { stream -> stream.filter { Files.isDirectory(it) }.toList() }
            // Deepest directories go first, so a parent emptied by deleting its children is
            // already empty when its turn comes. With root/a/b, b goes before a.
            for (dir in dirs.sortedByDescending { it.nameCount }) {
                // Each directory is tried on its own, so one failed delete does not stop the rest.
                runCatching {
                    Files.newDirectoryStream(dir).use { entries ->
                        if (!entries.iterator().hasNext()) {
                            Files.delete(dir)
                        }
                    }
                }
            }
        }
    }

    /** Frames joined to their on-disk copies. */
    data class CopyJoin(
        val single: Map<Path, Path>,
        val notCalibrated: List<Path>,
        val ambiguous: List<Path>,
    )

    /** The night folders under an output root. */
    data class CopyNights(
        private val outputRoot: Path,
        val nights: Set<String>,
    ) {
        companion object {
            /** No nights: no directory reads as a night. */
            val empty: CopyNights = CopyNights(Path.of(""), emptySet())
        }

        /**
         * The first directory between the output root and [path] that is one of [nights], or null
         * when there are no nights, [path] cannot be placed relative to the output root or lies above it.
         */
        fun nightOf(path: Path): String? {
            // With no nights this always returns null, so the output root is never used.
            if (nights.isEmpty()) {
                return null
            }
            // relativize throws, and this returns null, when the two paths cannot be related, for
            // example one absolute and one relative.
            val displayed = runCatching { outputRoot.relativize(path).toString() }.getOrNull() ?: return null
            // Both separators are split so a relative path from either style of file system breaks
            // into folders. For output root /out and path /out/n1/a.fit this gives [n1, a.fit].
            val parts = displayed.split('/', '\\').filter(String::isNotEmpty)
            // The last element is the file name, so a file named like a night never counts as a
            // night.
            val displayedDirs = parts.dropLast(1)
            // A path above the output root lies in no night.
            if ("..".equals(displayedDirs.firstOrNull())) {
                return null
            }
            return displayedDirs.firstOrNull { dir -> dir in nights }
        }

        /** True when there are no nights or [path] lies in [night]. */
        fun accepts(path: Path, night: String?): Boolean = nights.isEmpty() || nightOf(path) == night
    }

    data class Failure(
        val staged: Path,
        val reason: String,
    )

    data class MoveReport(
        val moved: List<Moved>,
        val failures: List<Failure>,
    ) {
        /** Landed path by staged path. */
        fun landings(): Map<Path, Path> = moved.associate { it.staged to it.landed }
    }

    data class Moved(
        val staged: Path,
        val landed: Path,
    )

    data class OnDisk(
        val kept: Set<Path>,
        val acrossOnly: Set<Path>,
    )

    /** One project scope: its library, its output root, and its night and date rules. */
    data class ProjectScope(
        val projectRoot: Path,
        val outputRoot: Path,
        val nightOf: (Path) -> String?,
        val nights: CopyNights,
        val dates: DateRules,
    )

    /** The frames to stack and the frames set aside, by reason. */
    data class StackInput(
        val frames: List<LightFrame>,
        val withheld: List<LightFrame>,
        val superseded: List<LightFrame>,
        val ofRejected: List<LightFrame>,
        val withoutOriginal: List<LightFrame> = emptyList(),
        val ambiguous: List<List<LightFrame>> = emptyList(),
    )
}
