package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.CalibrationKey
import com.taldarix.nightfront.processing.CalibrationProfile
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.MasterResult
import com.taldarix.nightfront.processing.NightFolderRecord
import com.taldarix.nightfront.processing.PlanResult
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectEntry
import com.taldarix.nightfront.processing.ProjectKeys
import com.taldarix.nightfront.processing.ProjectObjectNames
import com.taldarix.nightfront.processing.RigIndexStore
import com.taldarix.nightfront.processing.StackAssessor
import com.taldarix.nightfront.processing.StackFingerprint
import com.taldarix.nightfront.processing.StackPlanner
import com.taldarix.nightfront.processing.StackRunRegistry
import com.taldarix.nightfront.processing.StackSettings
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackWarnings
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.StackedMasterRecord
import com.taldarix.nightfront.processing.StackedReconciliation
import com.taldarix.nightfront.processing.StackingSettings
import java.nio.file.Path
import java.time.Instant

/**
 * The Processing page's jobs on a project folder (`<Projects root>\<rig>\<project>`, its lights filed
 * into night folders by the Organize page, its masters under `Stacked\<night>\`): the stack plan, the
 * assessment of what is stacked, and the masters recorded in the rig's `nightfront-processing.json`.
 */
object ProcessingJobs {
    const val STACKED = "Stacked"

    /** The project's entry: its folder name is its id, its parent the rig folder. */
    fun projectOf(folder: Path): ProjectEntry {
        val absolute = folder.toAbsolutePath().normalize()
        val rig = absolute.parent ?: absolute
        return ProjectEntry(absolute.fileName.toString(), absolute.fileName.toString(), rig.fileName?.toString() ?: "", rig)
    }

    /** The night of a frame: the first folder on its path under [project] that names a night. */
    fun nightOf(project: Path, frame: LightFrame): String? =
        runCatching { project.relativize(frame.path.parent) }.getOrNull()
            ?.firstNotNullOfOrNull { NightFolderRecord.normalizeNight(it.toString()) }

    /** What the page shows of a project. */
    class Review(
        val plan: PlanResult,
        val lights: List<LightFrame>,
        val unitByPath: Map<Path, StackUnit>,
        val masters: StackedReconciliation.View,
        val assessment: StackAssessor.Assessment,
        val warnings: List<String>,
        val decision: StackRunRegistry.Decision,
        val indexError: String?,
    ) {
        /** Current, stale, needs restack or not stacked. */
        fun statusOf(unit: StackUnit): String = when {
            unit in assessment.allStale -> "stale"
            unit in assessment.needsRestack -> "needs restack"
            unit in assessment.currentByUnit -> "current"
            else -> "not stacked"
        }
    }

    private fun frames(project: Path, ignored: String): List<LightFrame> =
        OrganizeJobs.readFrames(project).filter { frame ->
            project.relativize(frame.path).none { it.toString().equals(ignored, true) || it.toString() == STACKED }
        }

    /** The stack settings the assessment compares masters with: the defaults, with the project's drizzle. */
    fun settings(drizzle: Boolean): StackingSettings = StackingSettings.defaults().copy(isDrizzleEnabled = drizzle)

    /** Plans [project]'s stacks and assesses the masters its rig's index records for it. */
    fun review(project: Path, ignored: String, engine: CalibrationProfile, drizzle: Boolean): Review {
        val entry = projectOf(project)
        val frames = frames(project, ignored).filter { !it.isMaster }
        val nightOf = { frame: LightFrame -> nightOf(project, frame) }
        val plan = StackPlanner.buildPlan(frames, StackSettings.forEngine(engine), nightOf)
        val lights = frames.filter { it.type == CalibrationKey.LIGHT }
        val session = RigIndexStore.Instance.sessionFor(entry)
        val key = ProjectKeys.keyOf(entry.id, project)
        val stacked = session.index.stackedLights[key]
        val names = session.index.projectObjectNames[key] ?: ProjectObjectNames()
        val byPath = lights.associateBy { it.path }
        val unitByPath = StackedMasterRecord.unitsByPath(lights, names) { path -> byPath[path]?.let(nightOf) }
        val live = StackedReconciliation.LiveLights.fromFrames(lights, unitByPath)
        val view = StackedReconciliation.splitMasters(stacked, StackedReconciliation.findMissing(stacked, project), live)
        val assessment = StackAssessor.assess(
            lights, unitByPath, view, emptySet(), drizzle, emptyMap(), null,
            StackFingerprint.fingerprintFunction(engine, settings(drizzle)),
        )
        val warnings = StackWarnings.collectWarnings(lights, emptyList(), unitByPath, view, assessment, emptySet(), emptyList())
        val thinnings = StackRunRegistry.collectThinnings(plan.sets, view.current.associateBy { it.unit }, emptySet(), live)
        return Review(plan, lights, unitByPath, view, assessment, warnings, StackRunRegistry.decide(thinnings, null), session.loadError)
    }

    /** The lines of the plan: one per group and filter block with its assessment, then the notes. */
    fun describe(review: Review): List<String> = buildList {
        for (set in review.plan.sets) {
            val key = set.plan.key
            add("${set.plan.displayTarget ?: "(no OBJECT)"} · night ${key.night ?: "unknown"} · binning ${key.binning ?: "unstated"}")
            set.problem?.let { add("  not stacked: $it") }
            for (block in set.plan.blocks) {
                val unit = StackedMasterRecord.unitOf(key, block)
                add("  ${block.name}: ${block.frames.size} frame${if (block.frames.size == 1) "" else "s"} — ${review.statusOf(unit)}")
            }
            set.notes.forEach { add("  note: $it") }
        }
        review.plan.groupingNotes.forEach { add("Grouping: $it") }
        if (review.plan.calibrationFrames.isNotEmpty()) add("${review.plan.calibrationFrames.size} calibration frame(s) set aside")
        (review.decision as? StackRunRegistry.Decision.Ask)?.thinnings?.forEach { add("Asks before restacking: ${it.describe()}") }
    }

    /** The masters of the index, the missing ones marked. */
    fun describeMasters(review: Review): List<String> =
        review.masters.current.map { describeMaster(it, "") } + review.masters.missing.map { describeMaster(it, " — missing") } +
            review.masters.retired.map { describeMaster(it, " — older build, several nights") }

    private fun describeMaster(master: StackedMaster, state: String): String {
        val unit = master.unit
        return "${unit.target ?: "(no OBJECT)"} ${unit.filterKey ?: "Unfiltered"} night ${unit.night ?: "none"}: " +
            "${master.paths.joinToString(", ")} (${master.integrated.size} of ${master.ranOver.size} frames)$state"
    }

    /**
     * Records the master files found under the project's `Stacked` folder in the rig's index, each for
     * the plan block of its unit (OBJECT, binning, FILTER and night folder); returns what was done.
     */
    fun recordMasters(project: Path, ignored: String, engine: CalibrationProfile, drizzle: Boolean): List<String> {
        val review = review(project, ignored, engine, drizzle)
        val masterFiles = OrganizeJobs.readFrames(project.resolve(STACKED)).filter { it.isMaster && it.type == CalibrationKey.LIGHT }
        val now = Instant.now().toString()
        val fingerprint = StackFingerprint.fingerprintFunction(engine, settings(drizzle))
        val kinds = StackedMasterRecord.selectMasters(review.lights, review.unitByPath, drizzle)
        val added = review.plan.sets.flatMap { set ->
            val results = set.plan.blocks.flatMap { block ->
                val unit = StackedMasterRecord.unitOf(set.plan.key, block)
                masterFiles.filter { StackedMasterRecord.unitFromFrame(it, nightOf(project, it)) == unit }
                    .map { MasterResult(true, block.firstIndex, null, it.path.toString(), block.name) }
            }
            StackedMasterRecord.assemble(set, results, emptyList(), kinds, emptyMap(), fingerprint, drizzle, project, now).entries
        }
        if (added.isEmpty()) return listOf("No master file under ${project.resolve(STACKED)} matches a planned group")
        val entry = projectOf(project)
        synchronized(RigIndexStore.Instance.lock()) {
            val session = RigIndexStore.Instance.sessionFor(entry)
            session.loadError?.let { return listOf("The index could not be read: $it") }
            val key = ProjectKeys.keyOf(entry.id, project)
            val units = added.mapTo(HashSet()) { it.unit }
            val lights = StackedMasterRecord.mergeLights(
                session.index.stackedLights[key], added.flatMapTo(HashSet()) { it.ranOver }, added, now,
            ) { it.unit in units }
            val index: ProcessingIndex = session.index.copy(stackedLights = session.index.stackedLights + (key to lights))
            RigIndexStore.Instance.writeIndex(entry, index)?.let { return listOf("The index could not be written: $it") }
        }
        return added.map { "Recorded ${it.paths.joinToString()} for ${it.unit.target} ${it.unit.filterKey ?: "Unfiltered"} night ${it.unit.night}" }
    }
}
