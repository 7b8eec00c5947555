/*
 * Runs one stacking pass for a target. It creates a run directory, scans the target's staging
 * folder for light frames that are not rejected, and warns once about each kind of frame the frame
 * provider leaves out. It then settles object names, splits the frames into stack units and plans
 * groups. StackRunRegistry decides whether existing masters may be replaced by stacks of fewer
 * frames, and either question can pause the log and end the step while a decision is pending. When
 * allowed, it returns an ingest plan for a remote destination, or it publishes its state through
 * the shared Ref holders, stacks on the server and records the new masters in stackedOut and
 * keptSet.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.processing.FrameMatcher
import com.taldarix.nightfront.processing.FrameReaders
import com.taldarix.nightfront.processing.FrameScanner
import com.taldarix.nightfront.processing.CalibrationKey
import com.taldarix.nightfront.processing.GroupChoice
import com.taldarix.nightfront.processing.GroupChooser
import com.taldarix.nightfront.processing.GroupOverrides
import com.taldarix.nightfront.processing.CalibrationProfile
import com.taldarix.nightfront.processing.StackAssessor
import com.taldarix.nightfront.processing.StackSettings
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.MasterFolders
import com.taldarix.nightfront.processing.NameGrouping
import com.taldarix.nightfront.processing.NightMessages
import com.taldarix.nightfront.processing.PendingNameDecision
import com.taldarix.nightfront.processing.PendingReplacement
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.ProjectFilters
import com.taldarix.nightfront.processing.ProjectObjectNames
import com.taldarix.nightfront.processing.StackRunRegistry
import com.taldarix.nightfront.processing.StackFingerprint
import com.taldarix.nightfront.processing.StackPlanner
import com.taldarix.nightfront.processing.StackProgress
import com.taldarix.nightfront.processing.StackRequest
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.StackedMasterRecord
import com.taldarix.nightfront.processing.StackedReconciliation
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.StagedFrameMover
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
internal class StackRunLambda(
    private val job: StackJob,
    private val runsRoot: Path,
    private val remoteDestination: StackTarget?,
    private val coordinator: StackingCoordinator,
    private val framesProvider: (List<LightFrame>) -> StagedFrameMover.StackInput,
    private val log: StackLog,
    private val headless: Boolean,
    private val outputDir: Path,
    private val lights: List<LightFrame>,
    private val nightOfPath: (Path) -> String?,
    private val settings: StackingSettings,
    private val resampleFactorOf: (LightFrame) -> Int,
    private val pinnedResamples: Map<Path, Int>,
    private val engine: CalibrationProfile,
    private val nightOf: (LightFrame) -> String?,
    private val units: Set<StackUnit>,
    private val masters: Map<StackUnit, StackedMaster>,
    private val keptTimes: HashSet<Long>,
    private val liveLights: StackedReconciliation.LiveLights,
    private val replacementPolicy: StackRunRegistry.Answer?,
    private val lastRunRef: Ref.ObjectRef<String?>,
    private val fingerprintFor: (StackUnit) -> StackFingerprint,
    private val stageRef: Ref.ObjectRef<List<LightFrame>>,
    private val namesRef: Ref.ObjectRef<Map<String, String>>,
    private val progressRef: Ref.ObjectRef<StackProgress?>,
    private val runDirRef: Ref.ObjectRef<Path?>,
    private val server: RemoteServer,
    private val isManual: Boolean,
    private val groupOverrides: List<GroupOverrides.Entry>,
    private val exposure: Double?,
    private val maxFrames: Int,
    private val fingerprintCache: ConcurrentHashMap<String, (StackUnit) -> StackFingerprint>,
    private val keptSet: LinkedHashSet<Long>,
    private val stackedOut: MutableList<StackedMaster>,
) {
    /** Run the step; the returned result carries the message shown afterwards or the remote ingest plan. */
    suspend operator fun invoke(scope: CoroutineScope): StackingCoordinator.StackStep {
        // The run directory sits under runsRoot and is keyed by the library and profile of the
        // job.
        val runDir = ProcessingRunDirs.create(
            ImportStrings.targetKey(job.context.library, job.context.profile),
            runsRoot,
        )
        // The run directory is linked only when it has a parent path; a root-level path is not
        // linked.
        runDir.parent?.let { parent -> coordinator.linkRunDir(parent, runDir, log) }
        // Remote runs neither prepare nor create the local run directory; only local runs write
        // into it.
        if (remoteDestination == null) {
            ProcessingRunDirs.prepare(runDir, job.target.name, job.target.id)
            Files.createDirectories(runDir)
        }
        // The staging folder is both the scan root and the base for the relative paths shown in
        // duplicate-copy warnings.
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
            .filter { it.type == CalibrationKey.LIGHT && !it.isRejected }
        // The provider splits the scanned frames into the frames to stack and several left-out
        // lists. Only their counts are logged, with at most one warning per non-empty list.
        val unprocessed = framesProvider(night)
        val frames = unprocessed.frames
        if (unprocessed.withheld.isNotEmpty()) {
            log.warn(NightMessages.leftOutCalibrated(unprocessed.withheld.size))
        }
        if (unprocessed.superseded.isNotEmpty()) {
            log.warn(NightMessages.leftOutStale(unprocessed.superseded.size))
        }
        if (unprocessed.ofRejected.isNotEmpty()) {
            log.warn(NightMessages.leftOutRejected(unprocessed.ofRejected.size))
        }
        if (unprocessed.withoutOriginal.isNotEmpty()) {
            log.warn(NightMessages.leftOutDuplicate(unprocessed.withoutOriginal.size))
        }
        // Each ambiguous set gives one warning that uses the date of its first copy and lists
        // every copy relative to staging.
        for (copies in unprocessed.ambiguous) {
            log.warn(
                NightMessages.duplicateCopiesWarning(
                    copies.first().date.toString(),
                    copies.map { staging.relativize(it.path).toString() },
                ),
            )
        }
        // When nothing is left after filtering, the step ends here, before any name decision,
        // planning or output-directory creation.
        if (frames.isEmpty()) {
            return StackingCoordinator.StackStep.Stacked(
                StepMessages.nothingToStack(job.target.name, staging.toString()),
            )
        }

        // Other-object frames need a decision when interactive; headless runs stack each name as its own group.
        val names = coordinator.projectState(job).objectNames[job.target.projectId] ?: ProjectObjectNames()
        // A project without recorded object names falls back to an empty ProjectObjectNames, so
        // the decision is made against no prior rulings.
        val decision = NameGrouping.decide(frames, names, coordinator.nameRules(job))
        if (decision.needsDecision()) {
            // Interactive runs store the pending name decision and stop. Headless runs only warn
            // and carry on with the unsplit frames.
            if (!headless) {
                coordinator.recordPendingNames(
                    PendingNameDecision(
                        job.target.name,
                        job.target.folder.normalize(),
                        job.context.library.folder,
                        outputDir,
                        decision,
                    ),
                )
                // The log is paused before returning so the run waits for the recorded decision
                // rather than moving on.
                log.pause(true)
                return StackingCoordinator.StackStep.Stacked(
                    "Stacking ${job.target.name} needs a decision: " +
                        "${decision.others().size} other object name(s) among these frames.",
                )
            }
            log.warn(
                "${decision.others().size} other object name(s) among these frames: " +
                    "stacking each as its own group \u2014 no ruling recorded (Stack all).",
            )
        }
        // Frames are matched to object names only after the decision check, using the same project
        // names.
        val named = FrameMatcher.match(frames, names)
        // The next four lookups come from the constructor's lights list rather than the scanned
        // frames, and all of them are keyed through the same nights mapping.
        val nights = StackedMasterRecord.unitsByPath(lights, names, nightOfPath)
        val schemes = StackedMasterRecord.selectMasters(lights, nights, settings.scheme)
        val resamplesByUnit = StackedMasterRecord.resampleByUnit(lights, nights, resampleFactorOf, pinnedResamples)
        val narrowbandUnits = StackedMasterRecord.hasNarrowbandLine(lights, nights)
        val fingerprints = StackSettings.forEngine(engine)
        // The split checks the matched frames against the known units and existing masters. Every
        // explanatory line it returns is logged as a warning.
        val unitPlan = StackAssessor.split(named, nightOf, units, masters)
        for (line in unitPlan.lines) log.warn(line)
        val stackUnits = unitPlan.frames
        // This early return needs both no stack units and some left-out frames. When both lists
        // are empty the step falls through to planning instead.
        if (stackUnits.isEmpty() && unitPlan.left.isNotEmpty()) {
            return StackingCoordinator.StackStep.Stacked(NightMessages.nothingToStack(job.target.name))
        }
        // The plan is a var because refused replacements later cause it to be rebuilt without
        // those units.
        var plan = StackPlanner.buildPlan(stackUnits, fingerprints, nightOf)
        if (plan.sets.isEmpty()) {
            return StackingCoordinator.StackStep.Stacked(
                "Nothing to stack for ${job.target.name}: the calibrated frames formed no stackable group.",
            )
        }
        // Thinnings are planned sets whose stack would replace an existing master, judged against
        // masters, keptTimes and liveLights.
        val replacements = StackRunRegistry.collectThinnings(plan.sets, masters, keptTimes, liveLights)
        // The replacement policy passed in (possibly null) decides between asking the user and
        // proceeding.
        return when (val verdict = StackRunRegistry.decide(replacements, replacementPolicy)) {
            is StackRunRegistry.Decision.Ask -> {
                // The pending replacement takes the current lastRunRef value, and the ref is
                // cleared right after, so that value is held only by the pending record.
                coordinator.recordPendingReplacement(
                    PendingReplacement(
                        job.target.name,
                        job.target.folder.normalize(),
                        job.context.library.folder,
                        outputDir,
                        verdict.thinnings,
                        lastRunRef.element,
                    ),
                )
                lastRunRef.element = null
                // The pause, the warning and the returned message all describe the same pending
                // replacement.
                log.pause(true)
                log.warn(
                    "Stacking ${job.target.name} needs a decision: ${verdict.thinnings.size} " +
                        "master(s) would be replaced by a stack of fewer frames.",
                )
                StackingCoordinator.StackStep.Stacked(
                    "Stacking ${job.target.name} needs a decision: ${verdict.thinnings.size} " +
                        "master(s) would be replaced by a stack of fewer frames.",
                )
            }
            is StackRunRegistry.Decision.Proceed -> {
                // Refused replacements are logged one by one, then the plan is rebuilt from stack
                // units with the refused units filtered out. If that leaves no set, the step ends.
                if (verdict.refused.isNotEmpty()) {
                    for (notice in verdict.refused) log.warn(StackRunRegistry.notStackedMessage(notice, headless))
                    plan = StackPlanner.buildPlan(
                        StackRunRegistry.filterFrames(stackUnits, verdict.refusedUnits(), nightOf),
                        fingerprints,
                        nightOf,
                    )
                    if (plan.sets.isEmpty()) {
                        return StackingCoordinator.StackStep.Stacked(
                            StepMessages.nothingLeftToStack(job.target.name),
                        )
                    }
                }
                // The output directory is created only after every decision point has passed.
                Files.createDirectories(outputDir)
                // Groups with a problem are reported here and kept out of ready below. Notes are
                // logged for every group, including those with a problem.
                for (group in plan.sets.filter { it.problem != null }) {
                    log.warn("${group.plan.displayName()}: ${group.problem}")
                }
                for (line in plan.groupingNotes) log.warn(line)
                for (group in plan.sets) {
                    for (note in group.notes) {
                        log.warn("${group.plan.displayName()}: $note")
                    }
                }
                val ready = plan.sets.filter { it.problem == null }
                if (ready.isEmpty()) {
                    // The message uses the first group's problem text, or a generic reason when no
                    // problem is set.
                    val reason = plan.sets.firstNotNullOfOrNull { it.problem } ?: "no stackable group."
                    return StackingCoordinator.StackStep.Stacked("Nothing to stack for ${job.target.name}: $reason")
                }
                // The stack groups keep the order of ready. The server results are later zipped
                // with ready by position, so the two must stay aligned.
                val stackGroups = ready.map { group ->
                    coordinator.buildStackGroup(
                        group,
                        outputDir,
                        isManual,
                        settings,
                        schemes,
                        narrowbandUnits,
                        groupOverrides,
                        exposure,
                        maxFrames,
                    )
                }
                // A chooser exists only for local runs. It wraps the coordinator's chooser and
                // passes every choice through unchanged, caching a fingerprint function only for
                // Chosen results.
                val chooser: GroupChooser? = if (remoteDestination == null) {
                    val baseChooser = coordinator.groupChooser(job)
                    GroupChooser { candidate ->
                        val choice = baseChooser.choose(candidate)
                        // Remember how the chosen variant is fingerprinted, keyed by the candidate.
                        if (choice is GroupChoice.Chosen) {
                            // The cache is keyed by candidate.key and read back later with
                            // coordinator.groupKey(group). A hit therefore needs both keys to
                            // match; otherwise fingerprintFor is used.
                            fingerprintCache[candidate.key] = StackFingerprint.manualFingerprintFunction(
                                engine,
                                settings,
                                StackFingerprint.mergeLimits(choice.variant, candidate.filterState, settings.frameLimits),
                                StackFingerprint.normalizedFilterNames(candidate.filterState),
                            )
                        }
                        choice
                    }
                } else {
                    null
                }
                // The same request is either packed into the ingest plan or sent to the server;
                // its chooser is null on the remote path.
                val request = StackRequest(engine, settings, stackGroups, runDir, chooser)
                if (remoteDestination != null) {
                    // The remote-ingest callback is optional and is skipped when unset.
                    coordinator.onRemoteIngest?.invoke()
                    val ingestPlan = StackIngestPlan.create(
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
                        resamplesByUnit,
                        fingerprintFor,
                        liveLights,
                    )
                    // Folder names are keyed by group key. If two groups share a key, associate
                    // keeps the later one.
                    val folders = ready.associate { group ->
                        val key = coordinator.groupKey(group)
                        key to MasterFolders.folderFor(group.plan, key)
                    }
                    // The remote path returns here, carrying lastRunRef's value without clearing
                    // it, so nothing is stacked or recorded locally.
                    return StackingCoordinator.StackStep.Ingest(request, ingestPlan, frames, folders, lastRunRef.element)
                }
                log.warn(
                    "Stacking ${ready.size} group(s), ${ready.sumOf { it.plan.frames.size }} calibrated frame(s), on " +
                        "${engine.label}. Staging them to the working drive first\u2026",
                )
                // Progress is written to stack-result.json inside the run directory and stamped
                // with the start time.
                val progress = StackProgress(runDir.resolve("stack-result.json"), Instant.now().toString())
                // These refs are filled before server.stack so code holding the same Ref objects
                // sees the staged frames, folders, progress and run directory while the stack
                // runs.
                stageRef.element = frames
                namesRef.element = ready.associate { group ->
                    val key = coordinator.groupKey(group)
                    key to MasterFolders.folderFor(group.plan, key)
                }
                progressRef.element = progress
                runDirRef.element = runDir
                // The server receives a stage-progress forwarder, a stop check and a per-group
                // callback that records each result into progress. The step expects a finished
                // outcome.
                val outcome = server.stack(
                    request,
                    StageProgressForwarder(log, progress),
                    { coordinator.isStopRequested() },
                    { result -> coordinator.recordGroupResult(result, progress, log) },
                )!! as RemoteRun.Finished
                // Each entry holds one group's masters, in report order, which is paired with
                // ready.
                val results = outcome.report.groups.map { it.masters }
                // The finish time and recordedAt are separate Instant.now() calls, so they may
                // differ slightly.
                progress.markFinished(Instant.now().toString())
                val recordedAt = Instant.now().toString()
                val recorded = progress.record.masters
                // Only groups with at least one stacked master enter the stacked-master record.
                for ((group, groupMasters) in ready.zip(results)) {
                    // A group counts if any of its masters was made. For example, a group
                    // returning two masters with only one made still enters the record.
                    if (groupMasters.any { it.masterMade }) {
                        // Only frames with a date add their epoch milliseconds; undated frames are
                        // skipped. Being a set, keptSet drops repeated times and keeps
                        // first-insertion order.
                        keptSet += group.plan.frames.mapNotNull { it.date?.toEpochMilli() }
                        val fingerprint = fingerprintCache[coordinator.groupKey(group)] ?: fingerprintFor
                        // Assembly pairs each made master with its filter block and the recorded
                        // progress entries, and returns the record entries, unmatched masters and
                        // kept units.
                        val assembly = StackedMasterRecord.assemble(
                            group,
                            groupMasters,
                            recorded,
                            schemes,
                            resamplesByUnit,
                            fingerprint,
                            settings.isDrizzleEnabled,
                            job.target.folder,
                            recordedAt,
                        )
                        // New record entries are appended to the caller's stackedOut list; nothing
                        // in this method removes earlier entries.
                        stackedOut += assembly.entries
                        for (missing in assembly.unmatched) {
                            log.warn(
                                "${coordinator.groupKey(group)}: the ${missing.scheme} master (${missing.masterPath}) " +
                                    "could not be matched to its filter block, so it is not in the project's " +
                                    "stacked-master record.",
                            )
                        }
                        // Kept entries are reported only when a previous master exists for their
                        // unit, since only then is an old master actually kept.
                        for (entry in assembly.kept.filter { masters.containsKey(it.unit) }) {
                            log.warn(
                                "${coordinator.groupKey(group)}: ${entry.reasonText()} " +
                                    "\u2014 not stacked this run; its previous master is kept.",
                            )
                        }
                    }
                }
                // A failed write of the run record is reported as a warning and does not stop the
                // step.
                progress.writeError?.let { error ->
                    log.warn(
                        "\u26a0 The run record could not be written ($error) \u2014 the masters are fine, " +
                            "but stack-result.json is incomplete for this run.",
                    )
                }
                log.report(outcome.report.summary)
                val allMasters = results.flatten()
                // Progress counts made masters over all masters returned. For example, groups
                // returning 2, 1 and 1 masters with 3 made log 3 of 4.
                log.progress(allMasters.count { it.masterMade }, allMasters.size)
                // The final message comes from the coordinator, built from all group results, the
                // output directory and the report summary.
                StackingCoordinator.StackStep.Stacked(
                    coordinator.finish(results, outputDir, outcome.report.summary),
                )
            }
        }
    }
}
