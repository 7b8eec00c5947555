package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.processing.FingerprintIndex
import com.taldarix.nightfront.processing.FrameMatcher
import com.taldarix.nightfront.processing.FrameReaders
import com.taldarix.nightfront.processing.FrameScanner
import com.taldarix.nightfront.processing.FrameType
import com.taldarix.nightfront.processing.GroupChoice
import com.taldarix.nightfront.processing.GroupChooser
import com.taldarix.nightfront.processing.GroupOverrides
import com.taldarix.nightfront.stacking.ImportStrings
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.MasterFolders
import com.taldarix.nightfront.processing.NameGrouping
import com.taldarix.nightfront.processing.NightMessages
import com.taldarix.nightfront.processing.NightSorter
import com.taldarix.nightfront.processing.PendingNameDecision
import com.taldarix.nightfront.processing.PendingReplacement
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.ProjectFilters
import com.taldarix.nightfront.processing.ProjectObjectNames
import com.taldarix.nightfront.processing.ReplacementGuard
import com.taldarix.nightfront.processing.StackFingerprint
import com.taldarix.nightfront.processing.StackPlanner
import com.taldarix.nightfront.processing.StackProgress
import com.taldarix.nightfront.processing.StackRequest
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.StackedMasterRecord
import com.taldarix.nightfront.processing.StackedReconciliation
import com.taldarix.nightfront.processing.StackingEngine
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.StagedFrameMover
import com.taldarix.nightfront.processing.UnitPlanner
import com.taldarix.nightfront.processing.displayName
import com.taldarix.nightfront.remote.RemoteRun
import com.taldarix.nightfront.remote.RemoteServer
import com.taldarix.nightfront.remote.StackIngestPlan

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Runs one stacking step for a target: scans its staged light frames, groups them by object
 * name, plans the stackable groups, and either stacks them on [server] or hands back a
 * remote ingest plan when a remote destination is set.
 */
class StackRunLambda(
    private val job: StepJob,
    private val runsRoot: Path,
    private val remoteDestination: RemoteDestination?,
    private val coordinator: StackingCoordinator,
    private val framesProvider: (List<LightFrame>) -> NightSorter.StackInput,
    private val log: StepLog,
    private val headless: Boolean,
    private val outputDir: Path,
    private val lights: List<LightFrame>,
    private val nightNamer: (Path) -> String,
    private val settings: StackingSettings,
    private val filterIndex: (LightFrame) -> Int,
    private val paths: Map<Path, Int>,
    private val engine: StackingEngine,
    private val filterName: (LightFrame) -> String,
    private val units: Set<StackUnit>,
    private val masters: Map<StackUnit, StackedMaster>,
    private val keptTimes: HashSet<Long>,
    private val liveLights: StackedReconciliation.LiveLights,
    private val replacementPolicy: ReplacementGuard.Policy,
    private val lastRunRef: Ref.ObjectRef<String?>,
    private val fingerprintFor: (StackUnit) -> StackFingerprint,
    private val stageRef: Ref.ObjectRef<List<LightFrame>?>,
    private val namesRef: Ref.ObjectRef<Map<String, String>?>,
    private val progressRef: Ref.ObjectRef<StackProgress?>,
    private val runDirRef: Ref.ObjectRef<Path?>,
    private val server: RemoteServer,
    private val dryRun: Boolean,
    private val groupOverrides: List<GroupOverrides.Entry>,
    private val exposure: Double?,
    private val maxFrames: Int,
    private val fingerprintCache: ConcurrentHashMap<String, (StackUnit) -> StackFingerprint>,
    private val keptSet: LinkedHashSet<Long>,
    private val stackedOut: MutableList<StackedMaster>,
) {
    /** Run the step; the returned result carries the message shown afterwards or the remote ingest plan. */
    suspend operator fun invoke(scope: CoroutineScope): StackingCoordinator.StepResult {
        // The run directory is created under runsRoot for this library and profile before anything
        // is scanned, so even an early "nothing to stack" return leaves a directory behind.
        val runDir = ProcessingRunDirs.create(
            ImportStrings.targetKey(job.context.library, job.context.profile),
            runsRoot,
        )
        // A run directory with no parent is not linked.
        runDir.parent?.let { parent -> coordinator.linkRunDir(parent, runDir, log) }
        // Only a local run prepares the directory with the target's name and id; a remote run
        // still gets a directory and passes it on in the request.
        if (remoteDestination == null) {
            ProcessingRunDirs.prepare(runDir, job.target.name, job.target.id)
            Files.createDirectories(runDir)
        }
        val staging = StagedFrameMover.stagingFor(job.target, job.context.profile.stagingLayout)
        val scanner = FrameScanner(
            FrameReaders.shared(),
            ProjectFilters.forProject(job.context.library, job.context.profile),
            job.context.profile.extensions.toSet(),
            job.context.profile.naming,
            true,
            appSettings = coordinator.appSettings,
        )
        // Only light frames that were not rejected take part in stacking.
        val night = scanner.scan(listOf(staging), staging).frames
            .filter { it.type == FrameType.LIGHT && !it.isRejected }
        // framesProvider splits the scanned frames. Only `frames` goes on to grouping; each other
        // bucket is reported by count alone and then dropped.
        val unprocessed = framesProvider(night)
        val frames = unprocessed.frames
        if (unprocessed.withheld.isNotEmpty()) {
            log.warn(NightMessages.describeUnfiled(unprocessed.withheld.size))
        }
        if (unprocessed.superseded.isNotEmpty()) {
            log.warn(NightMessages.describeUnreadableNightRecord(unprocessed.superseded.size))
        }
        if (unprocessed.ofRejected.isNotEmpty()) {
            log.warn(NightMessages.describeStillReadRecord(unprocessed.ofRejected.size))
        }
        if (unprocessed.withoutOriginal.isNotEmpty()) {
            log.warn(NightMessages.describeMissingNightRecord(unprocessed.withoutOriginal.size))
        }
        // Each ambiguous entry is a set of copies of one frame. The warning takes its date from
        // the first copy and lists every copy's path relative to staging.
        for (copies in unprocessed.ambiguous) {
            log.warn(
                NightMessages.duplicateCopiesWarning(
                    copies.first().date.toString(),
                    copies.map { staging.relativize(it.path).toString() },
                ),
            )
        }
        // With no usable frames the step ends before any naming decision or plan is made.
        if (frames.isEmpty()) {
            return StackingCoordinator.StepResult.Stacked(
                StepMessages.nothingToStack(job.target.name, staging.toString()),
            )
        }

        // Other-object frames need a decision when interactive; headless runs stack each name as its own group.
        val names = coordinator.projectState(job).objectNames[job.target.projectId] ?: ProjectObjectNames()
        val decision = NameGrouping.decide(frames, names, coordinator.nameRules(job))
        // An interactive run records the pending decision and pauses with nothing stacked. A
        // headless run only warns and goes on, so each other name is stacked as its own group.
        if (decision.needsDecision()) {
            if (!headless) {
                coordinator.recordPendingNames(
                    PendingNameDecision(
                        job.target.name,
                        job.target.folder.normalize(),
                        job.context.library.root,
                        outputDir,
                        decision,
                    ),
                )
                log.pause(true)
                return StackingCoordinator.StepResult.Stacked(
                    "Stacking ${job.target.name} needs a decision: " +
                        "${decision.others().size} other object name(s) among these frames.",
                )
            }
            log.warn(
                "${decision.others().size} other object name(s) among these frames: " +
                    "stacking each as its own group \u2014 no ruling recorded (Stack all).",
            )
        }
        val named = FrameMatcher.groupByName(frames, names)
        // These record tables are built from `lights`, not from the frames just scanned, so they
        // also cover nights that are not being stacked now.
        val nights = StackedMasterRecord.groupNights(lights, names, nightNamer)
        val schemes = StackedMasterRecord.masterSchemes(lights, nights, settings.scheme)
        val filterSlots = StackedMasterRecord.filterSlots(lights, nights, filterIndex, paths)
        val nightDates = StackedMasterRecord.nightDates(lights, nights)
        val fingerprints = FingerprintIndex.forEngine(engine)
        val unitPlan = UnitPlanner.plan(named, filterName, units, masters)
        for (line in unitPlan.notes) log.warn(line)
        val stackUnits = unitPlan.units
        // No units but some skipped means everything is already stacked. No units and nothing
        // skipped falls through and ends at the empty-plan check below.
        if (stackUnits.isEmpty() && unitPlan.skipped.isNotEmpty()) {
            return StackingCoordinator.StepResult.Stacked(NightMessages.stackedState(job.target.name))
        }
        var plan = StackPlanner.plan(stackUnits, fingerprints, filterName)
        if (plan.groups.isEmpty()) {
            return StackingCoordinator.StepResult.Stacked(
                "Nothing to stack for ${job.target.name}: the calibrated frames formed no stackable group.",
            )
        }
        // This looks for existing masters that a new stack would replace; keptTimes and liveLights
        // are passed in for that check.
        val replacements = ReplacementGuard.findReplacements(plan.groups, masters, keptTimes, liveLights)
        return when (val verdict = ReplacementGuard.judge(replacements, replacementPolicy)) {
            is ReplacementGuard.Verdict.NeedsDecision -> {
                coordinator.recordPendingReplacement(
                    PendingReplacement(
                        job.target.name,
                        job.target.folder.normalize(),
                        job.context.library.root,
                        outputDir,
                        verdict.replacements,
                        lastRunRef.element,
                    ),
                )
                // The last-run value now travels with the pending replacement, so it is cleared
                // here and this paused step no longer carries it.
                lastRunRef.element = null
                log.pause(true)
                log.warn(
                    "Stacking ${job.target.name} needs a decision: ${verdict.replacements.size} " +
                        "master(s) would be replaced by a stack of fewer frames.",
                )
                StackingCoordinator.StepResult.Stacked(
                    "Stacking ${job.target.name} needs a decision: ${verdict.replacements.size} " +
                        "master(s) would be replaced by a stack of fewer frames.",
                )
            }
            is ReplacementGuard.Verdict.Proceed -> {
                if (verdict.notices.isNotEmpty()) {
                    for (notice in verdict.notices) log.warn(ReplacementGuard.describe(notice, headless))
                    // The plan is rebuilt without the dropped units, with the same fingerprints.
                    // If nothing is left, the step ends here.
                    plan = StackPlanner.plan(
                        ReplacementGuard.dropReplaced(stackUnits, verdict.dropped, filterName),
                        fingerprints,
                        filterName,
                    )
                    if (plan.groups.isEmpty()) {
                        return StackingCoordinator.StepResult.Stacked(
                            StepMessages.nothingLeftToStack(job.target.name),
                        )
                    }
                }
                // The output directory is created before the split into local and remote, so both
                // paths see it.
                Files.createDirectories(outputDir)
                for (group in plan.groups.filter { it.error != null }) {
                    log.warn("${group.unit.displayName()}: ${group.error}")
                }
                for (line in plan.notes) log.warn(line)
                for (group in plan.groups) {
                    for (note in group.notes) {
                        log.warn("${group.unit.displayName()}: $note")
                    }
                }
                // Groups with an error were only warned about and are left out here. If every
                // group failed, the first error becomes the reason.
                val ready = plan.groups.filter { it.error == null }
                if (ready.isEmpty()) {
                    val reason = plan.groups.firstNotNullOfOrNull { it.error } ?: "no stackable group."
                    return StackingCoordinator.StepResult.Stacked("Nothing to stack for ${job.target.name}: $reason")
                }
                val stackGroups = ready.map { group ->
                    coordinator.buildStackGroup(
                        group,
                        outputDir,
                        dryRun,
                        settings,
                        schemes,
                        nightDates,
                        groupOverrides,
                        exposure,
                        maxFrames,
                    )
                }
                // The chooser exists only for local runs. A remote request carries null.
                val chooser: GroupChooser? = if (remoteDestination == null) {
                    val baseChooser = coordinator.groupChooser(job)
                    GroupChooser { candidate ->
                        val choice = baseChooser.choose(candidate)
                        // Remember how the chosen variant is fingerprinted, keyed by the candidate.
                        if (choice is GroupChoice.Chosen) {
                            // After the run, the record step reads this cache with
                            // coordinator.groupKey(group). A cached fingerprinter is used only
                            // when candidate.key equals that key; otherwise fingerprintFor
                            // applies.
                            fingerprintCache[candidate.key] = StackFingerprint.fingerprinter(
                                engine,
                                settings,
                                StackFingerprint.scheme(settings.normalization, candidate, choice.variant),
                                StackFingerprint.of(candidate),
                            )
                        }
                        choice
                    }
                } else {
                    null
                }
                val request = StackRequest(engine, settings, stackGroups, runDir, chooser)
                if (remoteDestination != null) {
                    // A remote run returns here with an ingest plan. Nothing is staged or stacked
                    // locally, and the state refs below stay untouched.
                    coordinator.onRemoteIngest?.invoke()
                    val ingestPlan = StackIngestPlan.from(
                        job.context.library,
                        job.context.profile.hostPaths,
                        job.target.id,
                        job.target.folder,
                        job.target.name,
                        request,
                        outputDir,
                        engine.label,
                        settings,
                        masters.keys,
                        "NightFront ${AppVersion.current()}",
                        schemes,
                        filterSlots,
                        fingerprintFor,
                        liveLights,
                    )
                    // This is the same key-to-folder map that namesRef gets for a local run.
                    val folders = ready.associate { group ->
                        val key = coordinator.groupKey(group)
                        key to MasterFolders.folderFor(group.unit, key)
                    }
                    return StackingCoordinator.StepResult.Ingest(request, ingestPlan, frames, folders, lastRunRef.element)
                }
                log.warn(
                    "Stacking ${ready.size} group(s), ${ready.sumOf { it.unit.frames.size }} calibrated frame(s), on " +
                        "${engine.label}. Staging them to the working drive first\u2026",
                )
                // Progress is written to stack-result.json in the run directory, stamped with the
                // start time.
                val progress = StackProgress(runDir.resolve("stack-result.json"), Instant.now().toString())
                // The state refs are filled in before server.stack runs, so their holder already
                // has them if the stack throws or is stopped.
                stageRef.element = frames
                namesRef.element = ready.associate { group ->
                    val key = coordinator.groupKey(group)
                    key to MasterFolders.folderFor(group.unit, key)
                }
                progressRef.element = progress
                runDirRef.element = runDir
                // Any outcome other than a finished run throws here: null gives a
                // NullPointerException, and any other type gives a ClassCastException.
                val outcome = server.stack(
                    request,
                    StackProgressListener(log, progress),
                    { coordinator.isStopRequested() },
                    { result -> coordinator.recordGroupResult(result, progress, log) },
                )!! as RemoteRun.Finished
                // One master list per report group. The zip below pairs them with `ready` by
                // position and stops at the shorter list.
                val results = outcome.report.groups.map { it.masters }
                progress.markFinished(Instant.now().toString())
                // recordedAt is taken after markFinished, so it can come slightly later than the
                // finish time in the progress record.
                val recordedAt = Instant.now().toString()
                val recorded = progress.record.masters
                // Only groups with at least one stacked master enter the stacked-master record.
                for ((group, groupMasters) in ready.zip(results)) {
                    // Groups with no successful master add nothing: no kept times, no record
                    // entries and no warnings.
                    if (groupMasters.any { it.succeeded }) {
                        // Kept times are frame dates in epoch milliseconds. Frames without a date
                        // are skipped.
                        keptSet += group.unit.frames.mapNotNull { it.date?.toEpochMilli() }
                        val fingerprint = fingerprintCache[coordinator.groupKey(group)] ?: fingerprintFor
                        val assembly = StackedMasterRecord.assemble(
                            group,
                            groupMasters,
                            recorded,
                            schemes,
                            filterSlots,
                            fingerprint,
                            settings.scheme,
                            job.target.folder,
                            recordedAt,
                        )
                        stackedOut += assembly.masters
                        for (missing in assembly.unmatched) {
                            log.warn(
                                "${coordinator.groupKey(group)}: the ${missing.scheme} master (${missing.path}) " +
                                    "could not be matched to its filter block, so it is not in the project's " +
                                    "stacked-master record.",
                            )
                        }
                        // A "previous master is kept" warning is only shown when a master for that
                        // unit already existed.
                        for (entry in assembly.kept.filter { masters.containsKey(it.unit) }) {
                            log.warn(
                                "${coordinator.groupKey(group)}: ${entry.expression} " +
                                    "\u2014 not stacked this run; its previous master is kept.",
                            )
                        }
                    }
                }
                // A failed progress write only warns; the masters already produced are kept.
                progress.writeError?.let { error ->
                    log.warn(
                        "\u26a0 The run record could not be written ($error) \u2014 the masters are fine, " +
                            "but stack-result.json is incomplete for this run.",
                    )
                }
                log.report(outcome.report.summary)
                val allMasters = results.flatten()
                // Progress counts succeeded masters against all masters across groups, e.g. 2
                // groups with 2 masters each and one failure gives 3 of 4.
                log.progress(allMasters.count { it.succeeded }, allMasters.size)
                StackingCoordinator.StepResult.Stacked(
                    coordinator.finish(results, outputDir, outcome.report.summary),
                )
            }
        }
    }
}
