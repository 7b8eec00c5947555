/*
 * Plans where light frames, flat copies and master calibration frames belong under a lights root,
 * and records the outcome as a Plan of moves, copies, removals and user notes. planSession drives
 * it. Stray lights are grouped by their matched flat set, and the groups are chained into
 * clusters. Each cluster gets a session number, preferring the Lights_Session_N its lights already
 * sit in. Destinations come from a fixed priority: night filing, then put-back repair, then
 * resolveDestination. One shared `used` path set is threaded through uniquePath so that no two
 * frames in a plan claim the same target.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.util.Locale
import java.util.TreeSet

object DestinationResolver {

    /**
     * One light frame to place; flats lists the master flats it matched, and isInbox marks a frame
     * arriving from the inbox rather than one already under the lights root.
     */
    data class LightInput(
        val path: Path,
        val night: LocalDate?,
        val flats: List<FlatRef>,
        val objectName: String? = null,
        val flatSet: String? = null,
        val isInbox: Boolean = false,
        val filing: NightFiler.Filing? = null,
        val dateObsMillis: Long? = null,
    )

    /**
     * The key is what clustering compares, so two flat groups whose flats share a key never end up
     * in the same session.
     */
    data class FlatRef(val path: Path, val key: String)

    /**
     * Compared with data-class equality when superseding, so every field, nulls included, must
     * match for two masters to count as the same key.
     */
    data class MasterIdentity(
        val kind: CalibrationKey,
        val gain: Int?,
        val offset: Int?,
        val readoutModeName: String?,
        val tempC: Int?,
        val exposureSec: Double?,
        val binning: String?,
    )

    data class ExistingCopy(val path: Path, val identity: MasterIdentity)

    /**
     * incoming is keyed by master source path; a path in protectedPaths is never listed as
     * superseded even when its identity matches.
     */
    data class SupersedeInput(
        val incoming: Map<Path, MasterIdentity> = emptyMap(),
        val existing: List<ExistingCopy> = emptyList(),
        val protectedPaths: Set<Path> = emptySet(),
    ) {
        companion object {
            val EMPTY = SupersedeInput()
        }
    }

    /**
     * filing is set for inbox lights filed into a night folder, repair for lights being put back
     * into a night they were taken from.
     */
    data class Move(
        val from: Path,
        val to: Path,
        val filing: NightFiler.Filing? = null,
        val repair: PutBackPlanner.PutBack? = null,
    )
    data class Copy(val from: Path, val to: Path)

    /**
     * staleFlatCopies holds file names already in this session's Flats_Session_N that are not
     * among the flats copied in this plan.
     */
    data class Session(
        val number: Int,
        val flatSets: List<String>,
        val nights: List<LocalDate?>,
        val flatNames: Set<String>,
        val flats: List<Path>,
        val lights: List<Path>,
        val lightsFolders: Set<Path>,
        val isNew: Boolean,
        val staleFlatCopies: Set<String>,
    ) {
        fun flatSetsLabel(): String = flatSets.joinToString(" + ") { TextSanitizer.sanitize(it) }
        /**
         * A light counts as moved when it is the source of any move in the plan; scans every move
         * for each light.
         */
        fun countMovedLights(plan: Plan): Int = lights.count { l -> plan.moves.any { it.from == l } }
    }

    data class Plan(
        val sessions: List<Session>,
        val moves: List<Move>,
        val rejectedMoves: List<Move> = emptyList(),
        val copies: List<Copy>,
        val notes: List<String>,
        val cleanupDirs: List<Path> = emptyList(),
        val obsoleteFlatFolders: List<Path> = emptyList(),
        val obsoleteFlatFiles: List<Path> = emptyList(),
        val supersededCopies: List<Path> = emptyList(),
        val inboxSources: Set<Path> = emptySet(),
        val leftInInbox: Map<Path, String> = emptyMap(),
    ) {
        /**
         * Sessions, notes and cleanupDirs are not consulted, so a plan carrying only notes still
         * reports empty.
         */
        fun isEmpty(): Boolean = moves.isEmpty() && rejectedMoves.isEmpty() && copies.isEmpty() &&
            obsoleteFlatFolders.isEmpty() && obsoleteFlatFiles.isEmpty() && supersededCopies.isEmpty()

        fun movesWithRepair(): List<Move> = moves.filter { it.repair != null }

        /**
         * Pairs each repaired light's current path with the night folder it returns to.
         */
        fun repairPairs(): Set<Pair<Path, Path>> =
            movesWithRepair().mapNotNull { m -> m.repair?.let { m.from to it.folder } }.toSet()
    }

    /** The library's folder of flat sessions and masters. */
    const val CALIBRATION = "Calibration"

    /**
     * Matched exactly and case-sensitively, unlike the session patterns, which ignore case.
     */
    private val MASTER_FOLDER_NAMES = setOf("MasterBias", "MasterDark", "MasterDarkFlat", "MasterFlat")
    private val LIGHTS_SESSION_PATTERN = Regex("^Lights_Session_(\\d+)$", RegexOption.IGNORE_CASE)
    private val FLATS_SESSION_PATTERN = Regex("^Flats_Session_(\\d+)$", RegexOption.IGNORE_CASE)
    /**
     * Matches a top folder named Light or Lights followed by an underscore, space or hyphen;
     * Lights_Session_N folders match it as well.
     */
    private val LIGHTS_FOLDER_PATTERN = Regex("^LIGHTS?[_ -].*", RegexOption.IGNORE_CASE)
    /**
     * Anchored only at the start and used with find, so any text may follow the date; the date is
     * parsed later and a bad one yields no night.
     */
    private val FLAT_DATE_PATTERN = Regex("^Flats_(\\d{4}-\\d{2}-\\d{2})")

    /**
     * root is the frame's own path. In an ambiguous batch the frame stays in its current top
     * folder, unless that folder is a lights, session or reject folder; failing that it goes to
     * the folder named for its object, then to lightsRoot. Otherwise it stays in its top folder
     * only when that folder is usable. Example: lightsRoot/M31/x.fits in an ambiguous batch
     * resolves to lightsRoot/M31.
     */
    fun resolveDestination(
        root: Path,
        sourceFolderName: String?,
        lightsRoot: Path,
        ambiguous: Boolean,
        rejectFolderName: String?,
        usableFolders: Set<String> = emptySet(),
    ): Path = when {
        ambiguous -> topFolderName(root, lightsRoot, rejectFolderName)?.let { lightsRoot.resolve(it) }
            ?: FolderNamer.resolve(sourceFolderName)?.let { lightsRoot.resolve(it) }
            ?: lightsRoot

        else -> matchFlatFolder(root, lightsRoot, usableFolders)?.let { lightsRoot.resolve(it) } ?: lightsRoot
    }

    /**
     * An empty usable set short-circuits before the audit helper is asked for the top folder.
     */
    private fun matchFlatFolder(root: Path, lightsRoot: Path, usableFolders: Set<String>): String? {
        if (usableFolders.isEmpty()) return null
        val top = NightFolderAudit.topLevelFolder(lightsRoot, root) ?: return null
        return if (top in usableFolders) top else null
    }

    /**
     * Returns null when the path cannot be relativized or sits directly in lightsRoot (fewer than
     * two name elements), so a file at the root has no top folder.
     */
    fun topFolderName(root: Path, lightsRoot: Path, excludedFolderName: String?): String? {
        val rel = runCatching { lightsRoot.relativize(root) }.getOrNull() ?: return null
        if (rel.nameCount < 2) return null
        val top = rel.getName(0).toString()
        if (LIGHTS_FOLDER_PATTERN.matches(top)) return null
        if (LIGHTS_SESSION_PATTERN.matches(top)) return null
        if (top.equals(excludedFolderName, ignoreCase = true)) return null
        return top
    }

    /**
     * True only for files at least one folder deep whose top folder is a master folder or a
     * Flats_Session_N folder.
     */
    fun isCalibrationPath(path: Path, lightsRoot: Path): Boolean {
        if (!path.startsWith(lightsRoot)) return false
        val rel = runCatching { lightsRoot.relativize(path) }.getOrNull() ?: return false
        if (rel.nameCount < 2) return false
        val top = rel.getName(0).toString()
        return top in MASTER_FOLDER_NAMES || FLATS_SESSION_PATTERN.matches(top)
    }

    /**
     * Walks up from the frame's folder and stops at lightsRoot, so the nearest Lights_Session_N
     * ancestor wins. Example: lightsRoot/M31/Lights_Session_4/x.fits gives 4; a file directly in
     * lightsRoot gives null.
     */
    fun sessionNumberOf(path: Path, lightsRoot: Path): Int? {
        var dir: Path? = path.parent
        while (dir != null && dir != lightsRoot && dir.startsWith(lightsRoot)) {
            LIGHTS_SESSION_PATTERN.matchEntire(dir.fileName.toString())
                ?.let { return it.groupValues[1].toInt() }
            dir = dir.parent
        }
        return null
    }

    /**
     * The calibration frames filed under `Calibration` of [lightsRoot] for its [lights]: the flats of their
     * sessions' `Flats_Session_N` (paired with `Lights_Session_N`) and the frames of the master folders.
     */
    fun filedCalibration(lightsRoot: Path, lights: Collection<Path>): List<LightFrame> =
        (lights.mapNotNull { sessionNumberOf(it, lightsRoot) }.distinct().map { "Flats_Session_$it" } + MASTER_FOLDER_NAMES)
            .map(lightsRoot.resolve(CALIBRATION)::resolve).filter { Files.isDirectory(it) }
            .flatMap { folder -> Files.walk(folder).use { walk -> walk.filter { Files.isRegularFile(it) }.sorted().toList() } }
            .mapNotNull(FrameReaders.shared()::read)

    /**
     * Returns the N of an exact Flats_Session_N name, ignoring case, or null.
     */
    fun flatsSessionNumber(name: String): Int? =
        FLATS_SESSION_PATTERN.matchEntire(name)?.groupValues?.get(1)?.toInt()

    /**
     * Walks only two levels deep, so it finds Lights_Session_N folders directly under lightsRoot
     * or one folder below. A number counts only when the folder contains an image file somewhere
     * inside, and any error during the walk yields an empty set.
     */
    fun existingSessionNumbers(lightsRoot: Path): Set<Int> {
        if (!Files.isDirectory(lightsRoot)) return emptySet()
        return runCatching {
            Files.walk(lightsRoot, 2).use { s ->
                s.filter { Files.isDirectory(it) && it != lightsRoot }.toList()
                    .mapNotNull { folder ->
                        LIGHTS_SESSION_PATTERN.matchEntire(folder.fileName.toString())
                            ?.groupValues?.get(1)?.toInt()
                            ?.takeIf { containsSupportedFile(folder) }
                    }.toSet()
            }
        }.getOrElse { emptySet() }
    }

    /**
     * The extension is the text after the last dot, lowercased; a name without a dot gives an
     * empty extension. Walk errors count as no supported file.
     */
    private fun containsSupportedFile(folder: Path): Boolean = runCatching {
        Files.walk(folder).use { w ->
            w.anyMatch {
                Files.isRegularFile(it) &&
                    it.fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT) in ImageFormats.extensions
            }
        }
    }.getOrDefault(false)

    /**
     * Trims, collapses whitespace runs and lowercases, so " M  31" and "m 31" compare equal; a
     * blank or null name gives null.
     */
    private fun normalizeKey(s: String?): String? = s?.trim()?.replace(Regex("\\s+"), " ")?.lowercase()
        ?.takeIf { it.isNotEmpty() }

    private fun topFolderOf(lightsRoot: Path, path: Path): String? = NightFolderAudit.topLevelFolder(lightsRoot, path)

    /**
     * False whenever no folder is usable, without looking up the top folder.
     */
    private fun usableContains(usableFolders: Set<String>, lightsRoot: Path, path: Path): Boolean =
        usableFolders.isNotEmpty() && topFolderOf(lightsRoot, path)?.let { it in usableFolders } == true

    /**
     * A light with no matched flats has no key and ends up unnamed. Otherwise the key is its
     * flat-set name, or the first flat's file name when that is null.
     */
    private fun flatSetKey(light: LightInput): String? = when {
        light.flats.isEmpty() -> null
        else -> light.flatSet ?: light.flats.first().path.fileName.toString()
    }

    /**
     * Returns the index of the first cluster holding a group with this light's key, or null for
     * unnamed lights.
     */
    private fun clusterIndexOf(clusters: List<List<FlatGroup>>, light: LightInput): Int? {
        val key = flatSetKey(light) ?: return null
        return clusters.indexOfFirst { g -> g.any { it.flatSetName == key } }.takeIf { it >= 0 }
    }

    /**
     * Filing applies only to inbox lights and only when the batch is not ambiguous.
     */
    private fun filingOf(ambiguous: Boolean, l: LightInput): NightFiler.Filing? =
        if (l.isInbox && !ambiguous) l.filing else null

    /**
     * Put-back repairs apply only to lights already on disk, never to inbox ones.
     */
    private fun repairOf(putBackMap: Map<Path, PutBackPlanner.PutBack>, l: LightInput): PutBackPlanner.PutBack? =
        if (l.isInbox) null else putBackMap[l.path]

    /**
     * The order is filing folder first, then put-back folder, then resolveDestination. An inbox
     * light is resolved as if it sat directly in lightsRoot, so it has no top folder and goes to
     * its object folder in an ambiguous batch, or to lightsRoot otherwise.
     */
    private fun destinationOf(
        lightsRoot: Path,
        folderNameFor: (String?) -> String?,
        ambiguous: Boolean,
        putBackMap: Map<Path, PutBackPlanner.PutBack>,
        rejectFolderName: String?,
        sessionFolders: Set<String>,
        l: LightInput,
    ): Path {
        filingOf(ambiguous, l)?.let { return it.folder }
        repairOf(putBackMap, l)?.let { return it.folder }
        val src = if (l.isInbox) lightsRoot.resolve(l.path.fileName) else l.path
        return resolveDestination(
            src, folderNameFor(l.objectName), lightsRoot,
            ambiguous, rejectFolderName, sessionFolders,
        )
    }

    /**
     * Appends Lights_Session_N below the light's destination.
     */
    private fun sessionDestinationOf(
        lightsRoot: Path,
        folderNameFor: (String?) -> String?,
        ambiguous: Boolean,
        putBackMap: Map<Path, PutBackPlanner.PutBack>,
        rejectFolderName: String?,
        sessionFolders: Set<String>,
        l: LightInput,
        session: Int,
    ): Path = destinationOf(lightsRoot, folderNameFor, ambiguous, putBackMap, rejectFolderName, sessionFolders, l)
        .resolve("Lights_Session_$session")

    /**
     * Uniqueness is judged against paths recorded in used. Example: if dir/a.fits is taken, a.fits
     * becomes a_2.fits, then a_3.fits. A name whose only dot is its first character, such as .x,
     * becomes .x_2. The chosen path is recorded before returning.
     */
    private fun uniquePath(used: MutableSet<Path>, dir: Path, fileName: String): Path {
        var candidate = dir.resolve(fileName)
        var n = 2
        while (candidate in used) {
            val dot = fileName.lastIndexOf('.')
            val renamed = when {
                dot > 0 -> fileName.substring(0, dot) + "_" + n + fileName.substring(dot)
                else -> "${fileName}_$n"
            }
            candidate = dir.resolve(renamed)
            n++
        }
        used.add(candidate)
        return candidate
    }

    /**
     * Adds every ancestor strictly between the frame and lightsRoot, so the folders a frame leaves
     * can be considered for cleanup.
     */
    private fun collectParentsBelow(lightsRoot: Path, acc: MutableSet<Path>, path: Path) {
        var dir = path.parent
        while (dir != null && dir != lightsRoot && dir.startsWith(lightsRoot)) {
            acc.add(dir)
            dir = dir.parent
        }
    }

    /**
     * Takes the smallest positive number not yet used and reserves it. Example: with {1, 2, 4}
     * used it returns 3, and the next call returns 5.
     */
    private fun nextFreeNumber(used: MutableSet<Int>): Int = (1..Int.MAX_VALUE).first { it !in used }.also { used += it }

    /**
     * Collects the stray lights sharing one flat-set key, together with their flats deduplicated
     * by path; night comes from a leading Flats_ date in the name.
     */
    private class FlatGroup(val flatSetName: String) {
        val lights = mutableListOf<LightInput>()
        val flatsByKey = LinkedHashMap<Path, FlatRef>()
        val night: LocalDate? = FLAT_DATE_PATTERN.find(flatSetName)?.groupValues?.get(1)
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

        fun flatKeys(): Set<String> = flatsByKey.values.map { it.key }.toSet()
        fun earliestLightNight(): LocalDate? = lights.mapNotNull { it.night }.minOrNull()
    }

    /**
     * takenByNewer null applies every put-back, and preAuditedFolders null makes the folder list
     * come from the lights themselves. The call returns a complete Plan.
     */
    fun planSession(
        lightsRoot: Path,
        sessionsRoot: Path,
        lights: List<LightInput>,
        existingFlatNames: Map<Int, Set<String>>,
        masterSources: List<Pair<CalibrationKey, Path>>,
        rejectedLights: List<Path>,
        rejectFolderName: String?,
        scanFailedSessions: Set<Int>,
        supersede: SupersedeInput,
        ambiguousObjects: Boolean?,
        folderNameFor: (String?) -> String?,
        folderReads: Map<String, FolderReadResult>,
        takenByNewer: Set<Pair<Path, Path>>?,
        preAuditedFolders: Set<String>?,
    ): Plan {
        val moves = mutableListOf<Move>()
        val rejectedMoves = mutableListOf<Move>()
        val copies = mutableListOf<Copy>()
        val notes = mutableListOf<String>()
        val cleanupDirs = LinkedHashSet<Path>()
        val used = LinkedHashSet<Path>()

        // More than one object in the batch: night records are ignored and lights go by object folder.
        val ambiguous = ambiguousObjects
            ?: (lights.mapNotNull { normalizeKey(it.objectName) }.distinct().size > 1)
        // Ambiguous batches see no folder reads, so they get no night records, no audit, no usable
        // folders and no put-backs.
        val folderReadsForGate: Map<String, FolderReadResult> = if (ambiguous) emptyMap() else folderReads

        val nightRecordNames: Set<String> = NightFolderRecord.collectNights(folderReadsForGate).keys
        // The folders audited are the top folders of lights already on disk plus rejected lights;
        // inbox lights are excluded.
        val dirsFolders = preAuditedFolders
            ?: NightFolderAudit.relativeFolders(
                lightsRoot,
                lights.filter { !it.isInbox }.map(LightInput::path) + rejectedLights,
            )
        val audit = if (ambiguous) NightFolderAudit.EMPTY else NightFolderAudit.audit(folderReadsForGate, dirsFolders)
        val usableFolders = audit.usableFolders()
        val sessionFolders = nightRecordNames + usableFolders
        // Folders holding frames that have neither a read result nor a usable status.
        val unfiledFolders: Set<String> = if (ambiguous) emptySet() else
            dirsFolders - folderReadsForGate.keys - usableFolders

        // Lights already in a usable night folder stay where they are: they are counted for a note
        // and left out of the pool, while every inbox light stays in.
        val stayingAtRoot = lights.count { !it.isInbox && usableContains(usableFolders, lightsRoot, it.path) }
        val pool = lights.filterNot { !it.isInbox && usableContains(usableFolders, lightsRoot, it.path) }
        // Inbox lights whose filing target is a usable or unfiled folder are held in the inbox and
        // reported later, not moved.
        val inboxFiled = pool.filter { l ->
            l.isInbox && l.filing?.folderName?.let { it in usableFolders || it in unfiledFolders } == true
        }
        val strays = pool.filterNot { it in inboxFiled }

        // Put-back candidates are on-disk strays outside any night-record folder. The DATE-OBS
        // values of strays already inside record folders go to the planner as well.
        val putBackCandidates = strays.filter { !it.isInbox && !(topFolderOf(lightsRoot, it.path)?.let { k -> k in nightRecordNames } ?: false) }
        val alreadyOnDiskDates = strays
            .filterNot { it.isInbox }
            .filter { topFolderOf(lightsRoot, it.path)?.let { k -> k in nightRecordNames } ?: false }
            .mapNotNull { it.dateObsMillis }
            .toSet()
        // Each put-back is either applied through putBackMap or listed in heldBack, never both.
        // When takenByNewer is null, all are applied.
        val putBack = if (ambiguous) PutBackPlanner.Found.EMPTY else
            PutBackPlanner.planPutBacks(lightsRoot, folderReadsForGate, putBackCandidates.map { it.path to it.dateObsMillis }, alreadyOnDiskDates)
        // Put-backs whose target a newer night already took wait for the next organize pass.
        val heldBack = putBack.putBack.filter { takenByNewer != null && (it.key to it.value.folder) !in takenByNewer }
        val putBackMap: Map<Path, PutBackPlanner.PutBack> = buildMap {
            putBack.putBack.forEach { (path, pb) -> if (takenByNewer == null || (path to pb.folder) in takenByNewer) put(path, pb) }
        }
        // Groups keep first-seen order, and a flat shared by several lights is stored once per
        // group.
        val flatGroups = LinkedHashMap<String, FlatGroup>()
        val unnamed = mutableListOf<LightInput>()
        strays.forEach { l ->
            val key = flatSetKey(l)
            if (key == null) {
                unnamed += l
            } else {
                val g = flatGroups.getOrPut(key) { FlatGroup(key) }
                g.lights += l
                l.flats.forEach { f -> g.flatsByKey.putIfAbsent(f.path, f) }
            }
        }
        // Groups sort by flat night, then by earliest light night, then by name; a null night
        // sorts before any date.
        val orderedGroups = flatGroups.values.sortedWith(
            compareBy<FlatGroup> { it.night }.thenBy { it.earliestLightNight() }.thenBy { it.flatSetName },
        )
        // A flat group joins the previous cluster when none of its flat keys is already used there.
        val clusters = mutableListOf<MutableList<FlatGroup>>()
        // Clustering is greedy and only ever compares a group against the last cluster. Example:
        // A{Ha,OIII}, then B{L}, then C{Ha} gives clusters [A,B] and [C].
        for (group in orderedGroups) {
            val last = clusters.lastOrNull()
            val canJoin = last != null && last.flatMap { it.flatKeys() }.toSet()
                .intersect(group.flatKeys()).isEmpty()
            if (canJoin) last!!.add(group) else clusters += mutableListOf(group)
        }
        // Session numbers the stray lights currently sit in, ascending.
        val observedNumbers = TreeSet<Int>()
        strays.forEach { l -> sessionNumberOf(l.path, lightsRoot)?.let { observedNumbers += it } }
        val duplicateNumbers = TreeSet<Int>()
        val clusterToNumber = mutableMapOf<Int, Int>()
        // Numbers are handed out in ascending order. If session 2's lights fall three in cluster 0
        // and one in cluster 1, cluster 0 claims 2. If cluster 0 already holds 1, number 2 becomes
        // a duplicate instead. Ties go to the lower cluster index.
        for (k in observedNumbers) {
            val coveredClusters = strays.filter { sessionNumberOf(it.path, lightsRoot) == k }
                .mapNotNull { clusterIndexOf(clusters, it) }
            if (coveredClusters.isNotEmpty()) {
                // The cluster holding most of this session's lights keeps its number.
                val cluster = coveredClusters.groupingBy { it }.eachCount().entries
                    .sortedWith(compareByDescending<Map.Entry<Int, Int>> { it.value }.thenBy { it.key })
                    .first().key
                if (clusterToNumber[cluster] == null) clusterToNumber[cluster] = k else duplicateNumbers += k
            }
        }
        // Duplicates and scan-failed numbers are reserved along with the kept ones, so new
        // clusters never take them in this pass.
        val rawKept = observedNumbers.filter { it !in duplicateNumbers }.toSet()
        val usedNumbers = (rawKept + duplicateNumbers + scanFailedSessions).toMutableSet()
        // Clusters that claimed no existing number get the lowest free numbers, in cluster order.
        clusters.indices.forEach { i -> if (i !in clusterToNumber) clusterToNumber[i] = nextFreeNumber(usedNumbers) }
        val sessions = mutableListOf<Session>()
        clusters.forEachIndexed { idx, group ->
            val number = clusterToNumber.getValue(idx)
            val groupLights = group.flatMap { it.lights }
            // Only this cluster's lights go into its session folders, so recording its lights
            // already in place first keeps an incoming light met before them from their name.
            groupLights.filter { it.path.parent == sessionDestinationOf(lightsRoot, folderNameFor, ambiguous, putBackMap, rejectFolderName, sessionFolders, it, number) }
                .mapTo(used) { it.path }
            groupLights.forEach { l ->
                val destDir = sessionDestinationOf(lightsRoot, folderNameFor, ambiguous, putBackMap, rejectFolderName, sessionFolders, l, number)
                // A light already in its session folder stays put; its path was recorded above.
                if (l.path.parent == destDir) {
                    used.add(l.path)
                } else {
                    // The move carries any filing or repair, and every folder the light leaves is
                    // marked for cleanup.
                    moves += Move(
                        from = l.path,
                        to = uniquePath(used, destDir, l.path.fileName.toString()),
                        filing = filingOf(ambiguous, l),
                        repair = repairOf(putBackMap, l),
                    )
                    collectParentsBelow(lightsRoot, cleanupDirs, l.path)
                }
            }
            // Flats are copied by file name into Flats_Session_N, so two distinct flats with the
            // same file name target one destination.
            val flats = group.flatMap { it.flatsByKey.values.map(FlatRef::path) }.distinct()
            val flatsFolder = sessionsRoot.resolve("Flats_Session_$number")
            flats.forEach { src ->
                copies += Copy(from = src, to = flatsFolder.resolve(src.fileName))
            }
            val copiedNames = flats.map { it.fileName.toString() }.toSet()
            // Names already copied for this number but absent now become stale copies to remove.
            val stale = (existingFlatNames[number] ?: emptySet()) - copiedNames
            // isNew is true for every number not kept from the lights' current session folders.
            sessions += Session(
                number = number,
                flatSets = group.map(FlatGroup::flatSetName),
                nights = groupLights.map { it.night }.sortedWith(nullsLast(naturalOrder())),
                flatNames = copiedNames,
                flats = flats,
                lights = groupLights.map(LightInput::path),
                lightsFolders = groupLights.map { l ->
                    sessionDestinationOf(lightsRoot, folderNameFor, ambiguous, putBackMap, rejectFolderName, sessionFolders, l, number)
                }.toSet(),
                isNew = number !in rawKept,
                staleFlatCopies = stale,
            )
        }
        // Sessions are built in cluster order but reported by number.
        sessions.sortBy { it.number }
        // Inbox lights with no flat move to their destination without a session folder.
        val unnamedInboxLights = unnamed.filter { it.isInbox }
        unnamedInboxLights.forEach { l ->
            val destDir = destinationOf(lightsRoot, folderNameFor, ambiguous, putBackMap, rejectFolderName, sessionFolders, l)
            moves += Move(l.path, uniquePath(used, destDir, l.path.fileName.toString()), filing = filingOf(ambiguous, l))
        }
        // On-disk lights with no flat move only when a put-back applies; the rest stay and are
        // noted.
        val unnamedMisfiled = unnamed.filterNot { it.isInbox }.mapNotNull { l ->
            repairOf(putBackMap, l)?.let { l to it }
        }
        unnamedMisfiled.forEach { (l, pb) ->
            val destDir = destinationOf(lightsRoot, folderNameFor, ambiguous, putBackMap, rejectFolderName, sessionFolders, l)
            moves += Move(l.path, uniquePath(used, destDir, l.path.fileName.toString()), repair = pb)
            collectParentsBelow(lightsRoot, cleanupDirs, l.path)
        }
        val unnamedStaying = unnamed.filter { it !in unnamedInboxLights && it !in unnamedMisfiled.map { (l, _) -> l } }
        if (unnamedStaying.isNotEmpty()) {
            notes += "${unnamedStaying.size} light(s) match no master flat and were left where they are (no session to put them in)"
        }
        if (unnamedInboxLights.isNotEmpty()) {
            notes += "${unnamedInboxLights.size} light(s) from the inbox match no master flat and move to the lights folder without a session"
        }
        // The count includes every stray that has a filing, and the folder names are listed
        // sorted.
        val filedFolderNames = strays.mapNotNull { l -> filingOf(ambiguous, l)?.folderName }.distinct().sorted()
        if (filedFolderNames.isNotEmpty()) {
            val singular = filedFolderNames.size == 1
            notes += "${strays.count { filingOf(ambiguous, it) != null }} light(s) from the inbox are filed into " +
                "${if (singular) "night" else "nights"} ${filedFolderNames.joinToString(", ")}"
        }
        // Marks where the inbox-safety notes are inserted later, so they read before the put-back
        // and session notes.
        val notesBeforeStrays = notes.size
        val byFolder = moves.mapNotNull { it.repair?.folderName }
            .groupingBy { it }.eachCount()
        if (byFolder.isNotEmpty()) notes += NightMessages.putBackSummary(byFolder)
        if (putBack.stayFlat > 0) notes += NightMessages.flatPutBackOnce(putBack.stayFlat)
        if (putBack.duplicated > 0) notes += NightMessages.flatSameDateObs(putBack.duplicated)
        if (heldBack.isNotEmpty()) notes += NightMessages.waitsForOrganize(heldBack.size)
        if (stayingAtRoot > 0) notes += NightMessages.staysWhereItIs(stayingAtRoot)
        if (duplicateNumbers.isNotEmpty()) {
            notes += "session(s) ${duplicateNumbers.joinToString(", ")} belong with an earlier session " +
                "(same flat night, or disjoint filters on adjacent flat nights) and are merged into it; number(s) " +
                "${duplicateNumbers.joinToString(", ")} are free for the next new session (not reused in this pass)"
        }
        if (scanFailedSessions.isNotEmpty()) {
            // Only scan-failed numbers without a stray light in them are reported as held.
            val held = scanFailedSessions.filterNot { it in observedNumbers }.sorted()
            if (held.isNotEmpty()) notes += buildString {
                append("Lights_Session_")
                append(held.joinToString(", "))
                append(" hold files the scan could not read (online-only placeholders?) — number(s) kept, folder(s) untouched")
            }
        }
        // Existing flat copy sets whose number has no observed session, no scan failure and no
        // cluster in this plan.
        val orphans = (existingFlatNames.keys - observedNumbers - scanFailedSessions - clusterToNumber.values.toSet()).sorted()
        if (orphans.isNotEmpty()) {
            notes += buildString {
                append("Flats_Session_")
                append(orphans.joinToString(", "))
                append(" hold copies for a session folder that no longer exists and are removed")
            }
        }
        // Flats_Session folders of both duplicate and orphan numbers are removed whole.
        val obsoleteFolders = (duplicateNumbers + orphans)
            .map { sessionsRoot.resolve("Flats_Session_$it") }
        val allStaleCopies = sessions.flatMap { s -> s.staleFlatCopies.map { sessionsRoot.resolve("Flats_Session_${s.number}").resolve(it) } }
        if (allStaleCopies.isNotEmpty()) {
            notes += "${allStaleCopies.size} stale flat copy(ies) in Calibration\\Flats_Session_N\\ no longer used by that session's lights are removed"
        }
        // Rejected lights in usable folders are left alone. For the rest, resolveDestination gets
        // no object name, so a non-ambiguous batch always resolves to lightsRoot and the reject
        // folder sits directly below it.
        if (rejectFolderName != null) {
            rejectedLights.filterNot { usableContains(usableFolders, lightsRoot, it) }.forEach { src ->
                val root = resolveDestination(src, null, lightsRoot, ambiguous, rejectFolderName, sessionFolders)
                val destDir = root.resolve(rejectFolderName)
                if (src.parent == destDir) {
                    used.add(src)
                } else {
                    rejectedMoves += Move(src, uniquePath(used, destDir, src.fileName.toString()))
                    collectParentsBelow(lightsRoot, cleanupDirs, src)
                }
            }
            if (rejectedMoves.isNotEmpty()) {
                notes += "${rejectedMoves.size} rejected light(s) move out of session/night folders into $rejectFolderName\\"
            }
        }
        val leftInInbox = LinkedHashMap<Path, String>()
        // Frames this plan moves out of a folder do not count as still being there.
        val movedAtRoot = (moves + rejectedMoves).map { it.from }.toHashSet()
        val safetyNotes = mutableListOf<String>()
        // Each light in inboxFiled has a filing by its filter, and folders are handled in sorted
        // name order.
        val inboxAtRoot = inboxFiled.groupBy { it.filing!!.folderName }.toSortedMap()
        inboxAtRoot.forEach { (name, group) ->
            val label = NightFiler.folderLabel(lightsRoot.resolve(name))
            val why = if (name in unfiledFolders) {
                val atRoot = (lights.filter { !it.isInbox }.map(LightInput::path) + rejectedLights)
                    .count { topFolderOf(lightsRoot, it) == name && it !in movedAtRoot }
                // An unfiled folder whose frames all move out gets a different message from one
                // that still keeps some.
                if (atRoot == 0)
                    NightMessages.oldFramesBeforeNights(label)
                else
                    NightMessages.keepsFramesBeforeNights(label, atRoot)
            } else {
                when (val status = audit.findByFolder(name)) {
                    is NightFolderAudit.OtherNight -> "$label holds the night record of ${status.night}"
                    is NightFolderAudit.NoRecord -> "$label already exists with no night record"
                    else -> "$label holds a night record NightFront cannot read"
                }
            }
            // Only lights bound for unfiled folders are reported in leftInInbox; the others get a
            // note only.
            if (name in unfiledFolders) {
                group.forEach { leftInInbox[it.path] = why }
            }
            safetyNotes += "${group.size} light(s) from the inbox stay there: $why"
        }
        notes.addAll(notesBeforeStrays, safetyNotes)
        val supersededPaths = mutableSetOf<Path>()
        // Duplicate kind/path pairs are copied once, and kinds other than the four master kinds
        // are skipped.
        masterSources.distinct()
            .forEach { (kind, src) ->
                val folder = when (kind) {
                    CalibrationKey.BIAS -> "MasterBias"
                    CalibrationKey.DARK -> "MasterDark"
                    CalibrationKey.DARKFLAT -> "MasterDarkFlat"
                    CalibrationKey.FLAT -> "MasterFlat"
                    else -> return@forEach
                }
                val dest = sessionsRoot.resolve(folder).resolve(src.fileName)
                copies += Copy(from = src, to = dest)
                val incoming = supersede.incoming[src] ?: return@forEach
                // An existing copy is superseded when its identity equals the incoming one, it is
                // not the new destination and it is not protected.
                supersede.existing.forEach { old ->
                    if (old.identity == incoming &&
                        old.path != dest &&
                        old.path !in supersede.protectedPaths
                    ) {
                        supersededPaths.add(old.path)
                    }
                }
            }
        if (supersededPaths.isNotEmpty()) {
            notes += "${supersededPaths.size} superseded master copy(ies) removed - a newer master of the same key is being copied in"
        }
        // Cleanup folders are ordered deepest first, so a child is handled before its parent.
        // inboxSources lists only inbox strays that some move actually takes.
        return Plan(
            sessions = sessions,
            moves = moves,
            rejectedMoves = rejectedMoves,
            copies = copies,
            notes = notes,
            cleanupDirs = cleanupDirs.sortedByDescending { it.nameCount },
            obsoleteFlatFolders = obsoleteFolders,
            obsoleteFlatFiles = allStaleCopies,
            supersededCopies = supersededPaths.toList(),
            inboxSources = strays.filter { it.isInbox }.map(LightInput::path).toSet().let { all ->
                moves.map(Move::from).filter { it in all }.toSet()
            },
            leftInInbox = leftInInbox,
        )
    }
}
