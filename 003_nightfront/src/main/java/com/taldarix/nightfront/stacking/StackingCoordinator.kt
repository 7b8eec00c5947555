package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.CalibrationKey
import com.taldarix.nightfront.processing.CalibrationProfile
import com.taldarix.nightfront.processing.DestinationResolver
import com.taldarix.nightfront.processing.EngineGroup
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.FrameReaders
import com.taldarix.nightfront.processing.FrameSet
import com.taldarix.nightfront.processing.GroupChoice
import com.taldarix.nightfront.processing.GroupChooser
import com.taldarix.nightfront.processing.GroupOverrides
import com.taldarix.nightfront.processing.ImageFormats
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.MasterFolders
import com.taldarix.nightfront.processing.MasterResult
import com.taldarix.nightfront.processing.NightFolderRecord
import com.taldarix.nightfront.processing.PendingNameDecision
import com.taldarix.nightfront.processing.PendingReplacement
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectEntry
import com.taldarix.nightfront.processing.ProjectKeys
import com.taldarix.nightfront.processing.ProjectObjectNames
import com.taldarix.nightfront.processing.RigIndexStore
import com.taldarix.nightfront.processing.StackAssessor
import com.taldarix.nightfront.processing.StackFingerprint
import com.taldarix.nightfront.processing.StackPlanner
import com.taldarix.nightfront.processing.StackProgress
import com.taldarix.nightfront.processing.StackRunRegistry
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.StackedMasterRecord
import com.taldarix.nightfront.processing.StackedReconciliation
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.StagedFrameMover
import com.taldarix.nightfront.remote.GroupResult
import com.taldarix.nightfront.remote.RemoteServer
import com.taldarix.nightfront.remote.RemoteStacker
import com.taldarix.nightfront.remote.RunState
import com.taldarix.nightfront.processing.ProcessingExecution
import com.taldarix.nightfront.remote.StackIngestPlan
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import com.taldarix.nightfront.processing.BatchResult
import com.taldarix.nightfront.processing.BlinkCommit
import com.taldarix.nightfront.processing.FrameRemovalPlanner
import com.taldarix.nightfront.processing.NightFiler
import com.taldarix.nightfront.processing.calibration.CalibrationMasters
import com.taldarix.nightfront.processing.calibration.CalibrationOutcome
import com.taldarix.nightfront.processing.calibration.CalibrationResult
import com.taldarix.nightfront.processing.calibration.Calibrator

/**
 * Owns the run state of the Processing page's stacking: starts a target's stack on [server] (or sends
 * it to a remote host), records its masters in the rig's processing index, and reports and finishes
 * the run. [onChange] follows every change of what the page shows.
 */
class StackingCoordinator(
    private val server: RemoteServer,
    val appSettings: AppSettings = AppSettings,
    private val onChange: () -> Unit = {},
) {
    /** What a stack step ended with. */
    sealed interface StackStep {
        /** Stacked here (or nothing to stack): the [message] the run ends with. */
        data class Stacked(val message: String) : StackStep {
            fun summary(): String = message
        }

        /** Not stacked here: the [plan] and its frames go to the remote target. */
        data class Ingest(
            val request: com.taldarix.nightfront.processing.StackRequest,
            val plan: StackIngestPlan,
            val frames: List<LightFrame>,
            val folders: Map<String, String>,
            val lastRun: String?,
        ) : StackStep {
            fun notice(): String? = lastRun
        }
    }

    /** How a run ended. */
    enum class StackingOutcome { STACKED, SENT, CANCELLED, FAILED }

    @Volatile var statusNote: String? = null
    @Volatile var currentStage: String? = null
    @Volatile var onRemoteIngest: (() -> Unit)? = null
    @Volatile private var stopRequested = false
    @Volatile private var failed = false
    @Volatile private var sent = false
    @Volatile private var running: Job? = null
    @Volatile private var remoteAddress = ""

    /** The log of the current or last run. */
    @Volatile var log: StackLog = StackLog(onChange)
        private set

    /** The last finished run, as the page reports it. */
    @Volatile var lastRun: String? = null
        private set

    @Volatile var pendingNames: PendingNameDecision? = null
        private set
    @Volatile var pendingReplacement: PendingReplacement? = null
        private set

    val cancelRequested: Boolean get() = stopRequested
    val isRunning: Boolean get() = running?.isActive == true

    fun stackLabel(): String? = currentStage

    /** Stops the running stack: the engine's process ends and no master is recorded. */
    fun stop() {
        stopRequested = true
        onChange()
    }

    fun isStopRequested(): Boolean = stopRequested

    /**
     * Starts stacking [targetName] of [project] with [engine] and [settings] — here, or on the remote
     * [target] when one is given (its host at [remoteAddress]).
     */
    fun startStacking(
        scope: CoroutineScope,
        project: Path,
        targetName: String,
        engine: CalibrationProfile,
        settings: StackingSettings,
        ignored: String,
        remoteAddress: String,
        target: StackTarget?,
        answer: StackRunRegistry.Answer? = null,
    ): Job {
        stopRequested = false; failed = false; sent = false
        this.remoteAddress = remoteAddress
        pendingNames = null; pendingReplacement = null; statusNote = null
        val log = StackLog(onChange).also { log = it }
        val absolute = project.toAbsolutePath().normalize()
        val rig = absolute.parent ?: absolute
        val entry = ProjectEntry(absolute.fileName.toString(), absolute.fileName.toString(), rig.fileName?.toString() ?: "", rig)
        val key = ProjectKeys.keyOf(entry.id, absolute)
        val profile = StackJob.Profile("", ImageFormats.extensions(), STACKED, rig.fileName?.toString(), ignored)
        val job = StackJob(
            StackJob.Target(targetName, entry.id, absolute, key),
            StackJob.Context(entry, profile),
            StackJob.Setup(StackJob.Remote(remoteAddress)),
            StackJob.Batch(targetName, key),
        )
        // The project is read off the caller's thread, with the run.
        val job0 = scope.launch(Dispatchers.IO) {
            try {
                val nightOfPath = { path: Path -> nightOf(absolute, path) }
                val frames = scanLights(job)
                val session = RigIndexStore.Instance.sessionFor(entry)
                val names = session.index.projectObjectNames[key] ?: ProjectObjectNames()
                val unitByPath = StackedMasterRecord.unitsByPath(frames, names, nightOfPath)
                val live = StackedReconciliation.LiveLights.fromFrames(frames, unitByPath)
                val stacked = session.index.stackedLights[key]
                val view = StackedReconciliation.splitMasters(stacked, StackedReconciliation.findMissing(stacked, absolute), live)
                val current = view.current.associateByTo(HashMap()) { it.unit }
                // Only the masters that need no restack are left as they are.
                val fingerprint = StackFingerprint.fingerprintFunction(engine, settings)
                val restack = StackAssessor.assess(frames, unitByPath, view, emptySet(), settings.isDrizzleEnabled, emptyMap(), null, fingerprint).needsRestack
                val runsRoot = appSettings.outputRoot() ?: rig.resolveSibling("Runs")
                val notice = Ref.ObjectRef<String?>()
                val stagedFrames = Ref.ObjectRef<List<LightFrame>>().apply { element = emptyList() }
                val masterFolders = Ref.ObjectRef<Map<String, String>>().apply { element = emptyMap() }
                val progress = Ref.ObjectRef<StackProgress?>()
                val tempPath = Ref.ObjectRef<Path?>()
                invokeStacking(
                    target, job, this@StackingCoordinator, log, LinkedHashSet(), ArrayList(), notice, { stopRequested },
                    runsRoot, frames.map { it.path }, absolute.resolve(STACKED), true, Ref.BooleanRef(),
                    { lights -> StagedFrameMover.buildStackInput(lights, emptyList(), nightOfPath, StagedFrameMover.CopyNights.empty, emptySet(), emptySet()) },
                    false, absolute.resolve(STACKED), frames, nightOfPath, settings, { 1 }, emptyMap(), engine,
                    { frame: LightFrame -> nightOf(absolute, frame.path) }, current.keys - restack, current, HashSet(), live, answer,
                    fingerprint, stagedFrames, masterFolders, progress, tempPath,
                    server, emptyList(), null, 0, ConcurrentHashMap(), absolute,
                )
            } catch (e: java.io.IOException) {
                // The project could not be read: invokeStacking never started, so its ending is done here.
                reportFailure(log, "The stack failed: ${e.message ?: e::class.simpleName}")
                endStacking()
            }
        }
        running = job0
        onChange()
        return job0
    }

    private fun scanLights(job: StackJob): List<LightFrame> =
        com.taldarix.nightfront.processing.FrameScanner(
            FrameReaders.shared(),
            com.taldarix.nightfront.processing.ProjectFilters.forProject(job.context.library, job.context.profile),
            job.context.profile.extensions.toSet(), job.context.profile.naming, true, appSettings,
        ).scan(listOf(job.target.folder), job.target.folder).frames.filter { it.type == CalibrationKey.LIGHT && !it.isMaster }

    suspend fun stackTarget(
        job: StackJob, runsRoot: Path, target: StackTarget?, buildInput: (List<LightFrame>) -> StagedFrameMover.StackInput,
        log: StackLog, headless: Boolean, outputDir: Path, frames: List<LightFrame>, nightOfPath: (Path) -> String?,
        settings: StackingSettings, resampleFactorOf: (LightFrame) -> Int, pinnedResamples: Map<Path, Int>, calibration: CalibrationProfile,
        frameKey: (LightFrame) -> String?, units: Set<StackUnit>, stackedByUnit: MutableMap<StackUnit, StackedMaster>,
        staleIds: HashSet<Long>, lights: StackedReconciliation.LiveLights, listener: StackRunRegistry.Answer?,
        notice: Ref.ObjectRef<String?>, fingerprintOf: (StackUnit) -> StackFingerprint, stagedFrames: Ref.ObjectRef<List<LightFrame>>,
        masterFolders: Ref.ObjectRef<Map<String, String>>, progress: Ref.ObjectRef<StackProgress?>, tempPath: Ref.ObjectRef<Path?>,
        server: RemoteServer, isManual: Boolean, groups: List<GroupOverrides.Entry>, threshold: Double?, attempts: Int,
        fingerprintCache: ConcurrentHashMap<String, (StackUnit) -> StackFingerprint>, frameIds: LinkedHashSet<Long>,
        masters: MutableList<StackedMaster>,
    ): StackStep = StackingRunner(
        job, runsRoot, target, this, buildInput, log, headless, outputDir, frames, nightOfPath, settings, resampleFactorOf,
        pinnedResamples, calibration, frameKey, units, stackedByUnit, staleIds, lights, listener, notice, fingerprintOf, stagedFrames,
        masterFolders, progress, tempPath, server, isManual, groups, threshold, attempts, fingerprintCache, frameIds, masters,
    ).runSuspended()

    /** Records in the rig's processing index the [masters] that [keep] admits, with the frame times they hold. */
    fun recordMasters(job: StackJob, frameIds: LinkedHashSet<Long>, masters: MutableList<StackedMaster>, keep: (StackedMaster) -> Boolean) {
        val added = masters.filter(keep)
        if (added.isEmpty()) return
        val entry = job.context.library
        synchronized(RigIndexStore.Instance.lock()) {
            val session = RigIndexStore.Instance.sessionFor(entry)
            session.loadError?.let { log.warn("The index could not be read: $it"); return }
            val units = added.mapTo(HashSet()) { it.unit }
            val lights = StackedMasterRecord.mergeLights(
                session.index.stackedLights[job.target.projectId], frameIds, added, Instant.now().toString(),
            ) { it.unit in units }
            val index: ProcessingIndex = session.index.copy(stackedLights = session.index.stackedLights + (job.target.projectId to lights))
            RigIndexStore.Instance.writeIndex(entry, index)?.let { log.warn("The index could not be written: $it"); return }
        }
        log.addLine("Recorded ${added.size} master(s) in the rig's processing index")
    }

    /** Why a job cannot be sent to a remote host now, or null. */
    fun blockedReason(): String? = if (remoteAddress.isBlank()) "no remote stacking host address is set" else null

    fun describeBlocked(batchName: String, reason: String): String = "Stacking $batchName was not sent: $reason"

    /** Sends the ingest plan of [step] and its frames to [target]'s host. */
    fun sendToRemote(
        job: StackJob, target: StackTarget, step: StackStep, runsRoot: Path, paths: List<Path>, destination: Path,
        isManual: Boolean, log: StackLog,
    ) {
        val ingest = step as StackStep.Ingest
        // The planned groups' lights and the darks and flats that calibrate them.
        val files = ingest.request.groups.flatMap { group -> (group.set.plan.frames + group.darks + group.flats).map { it.path } }.distinct()
        val receipt = try {
            RemoteStacker.send(target, job.batch().key(), ingest.plan, files, job.target.folder)
        } catch (e: Exception) {
            remoteState = RunState.Failed("${target.name()} did not take the stack", log.lines().takeLast(5))
            throw e
        }
        remoteState = RunState.Ran(ProcessingExecution(ingest.plan.newJob(), receipt))
        sent = true
        log.addLine("Sent ${files.size} file(s) of ${job.target.name} to ${target.name()} at ${target.address}: $receipt")
        log.setSummary("Sent to ${target.name()}: $receipt")
    }

    fun reportRemoteFailure(message: String) {
        failed = true
        log.warn("The remote host failed: $message")
        log.setSummary(message)
    }

    fun reportFailure(log: StackLog, message: String) {
        failed = true
        log.warn(message)
        log.setSummary(if (stopRequested) "Stopped: no master was recorded" else message)
    }

    fun closeRun(job: StackJob, isManual: Boolean): StackingOutcome = when {
        stopRequested -> StackingOutcome.CANCELLED
        failed -> StackingOutcome.FAILED
        sent -> StackingOutcome.SENT
        else -> StackingOutcome.STACKED
    }

    /** Saves the run's results and reports it; called whatever the run ended with. */
    suspend fun saveResults(
        progress: Ref.ObjectRef<StackProgress?>, outputDir: Path, stagedFrames: Ref.ObjectRef<List<LightFrame>>,
        masterFolders: Ref.ObjectRef<Map<String, String>>, run: StackingOutcome, log: StackLog, job: StackJob,
        settings: StackingSettings, calibration: CalibrationProfile, sourceDir: Path?, tempPath: Ref.ObjectRef<Path?>,
    ) {
        StackRunFinisher(progress, this, outputDir, stagedFrames, masterFolders, run, log, job, settings, calibration, sourceDir ?: outputDir, tempPath)
            .runSuspended()
    }

    fun reportRun(folder: Path, result: StackProgress.Record?, frames: List<LightFrame>, names: Map<String, String>, outcome: StackingOutcome, log: StackLog) {
        val stages = result?.stages.orEmpty()
        log.addLine(
            "Run ${outcome.name.lowercase()}: ${frames.size} light(s), ${stages.count { it.succeeded }} of ${stages.size} stage(s) done" +
                (if (names.isEmpty()) "" else ", masters in ${names.values.distinct().joinToString { folder.resolve(it).toString() }}"),
        )
    }

    fun finishRun(
        job: StackJob, folder: Path, settings: StackingSettings, profile: CalibrationProfile, calibratedPath: Path,
        result: StackProgress.Record?, finalPath: Path?, log: StackLog,
    ) {
        lastRun = "${job.target.name} on ${profile.label}: ${log.summary ?: "ended"}" + (finalPath?.let { " (run folder $it)" } ?: "")
        onChange()
    }

    fun endStacking() {
        currentStage = null
        running = null
        onChange()
    }

    /** Points the `latest` link beside [runDir] at it. */
    fun linkRunDir(parent: Path, runDir: Path, log: StackLog) {
        val link = parent.resolve("latest")
        runCatching {
            Files.deleteIfExists(link)
            Files.createSymbolicLink(link, runDir.fileName)
        }.onFailure { log.message("Run folder $runDir") }
    }

    /** The project records of the job's rig index. */
    class ProjectState(val objectNames: Map<String, ProjectObjectNames>)

    fun projectState(job: StackJob): ProjectState =
        ProjectState(RigIndexStore.Instance.sessionFor(job.context.library).index.projectObjectNames)

    /** The OBJECT names that belong to the job's target. */
    fun nameRules(job: StackJob): Set<String> = setOfNotNull(StackPlanner.normalizeName(job.target.name))

    /** Adds the user's [ruling] on other OBJECT names to the project's index, where the next run reads it. */
    fun ruleNames(project: Path, ruling: ProjectObjectNames) {
        val absolute = project.toAbsolutePath().normalize()
        val rig = absolute.parent ?: absolute
        val entry = ProjectEntry(absolute.fileName.toString(), absolute.fileName.toString(), rig.fileName?.toString() ?: "", rig)
        // Keyed as the run reads it: the job's project id.
        val key = ProjectKeys.keyOf(entry.id, absolute)
        synchronized(RigIndexStore.Instance.lock()) {
            val index = RigIndexStore.Instance.sessionFor(entry).index
            val old = index.projectObjectNames[key] ?: ProjectObjectNames()
            val merged = ProjectObjectNames(old.mergeInto + ruling.mergeInto, old.separate + ruling.separate, old.skip + ruling.skip)
            RigIndexStore.Instance.writeIndex(entry, index.copy(projectObjectNames = index.projectObjectNames + (key to merged)))
                ?.let { error("The ruling could not be saved: $it") }
        }
    }

    fun recordPendingNames(decision: PendingNameDecision) {
        pendingNames = decision
        onChange()
    }

    fun recordPendingReplacement(pending: PendingReplacement) {
        pendingReplacement = pending
        onChange()
    }

    /** The engine group of a planned sequence: its lights, the darks and flats of its night folders, its masters' folder. */
    fun buildStackGroup(
        group: FrameSet, outputDir: Path, isManual: Boolean, settings: StackingSettings, schemes: Map<StackUnit, FrameKind>,
        narrowbandUnits: Map<StackUnit, Boolean>, groupOverrides: List<GroupOverrides.Entry>, exposure: Double?, maxFrames: Int,
    ): EngineGroup {
        val key = groupKey(group)
        val folders = group.plan.frames.mapNotNullTo(LinkedHashSet()) { frame ->
            generateSequence(frame.path.parent) { it.parent }.firstOrNull { NightFolderRecord.normalizeNight(it.fileName?.toString() ?: "") != null }
                ?: frame.path.parent
        }
        // The project holds the masters' folder; Organize files its flats and master darks under its `Calibration`.
        val project = outputDir.parent
        val calibration = folders.flatMap { folder ->
            Files.walk(folder).use { walk -> walk.filter(Files::isRegularFile).toList() }.mapNotNull(FrameReaders.shared()::read)
        }.filter { !it.isMaster } + DestinationResolver.filedCalibration(project, group.plan.frames.map { it.path })
            .filter { it.type == CalibrationKey.DARK || !it.isMaster }
        return EngineGroup(
            key, group,
            calibration.filter { it.type == CalibrationKey.DARK },
            calibration.filter { it.type == CalibrationKey.FLAT },
            outputDir.resolve(MasterFolders.folderFor(group.plan, key)),
        )
    }

    /** Takes each group with the settings as they are. */
    fun groupChooser(job: StackJob): GroupChooser = GroupChooser { GroupChoice.AsIs }

    fun groupKey(group: FrameSet): String = StackPlanner.sequenceName(group.plan.key)

    fun recordGroupResult(result: GroupResult, progress: StackProgress, log: StackLog) {
        for (master in result.masters) {
            log.addLine(
                if (master.masterMade) "${result.key} ${master.scheme}: master ${master.masterPath}"
                else "${result.key} ${master.scheme}: no master — ${master.failureReason}",
            )
        }
    }

    fun finish(results: List<List<MasterResult>>, outputDir: Path, summary: String): String =
        "$summary; masters in $outputDir"

    /** The key of a blink draft: the master flat as blinked, being committed, or after a failed commit. */
    sealed interface CommitState {
        data class Snapshot(val master: Path, val members: Map<Path, CalibrationResult>) : CommitState

        data class BlinkKey(val master: Path) : CommitState

        data class FailedCommit(
            val master: Path,
            val failure: BlinkCommit.CommitOutcome.CommitFailure,
            val calibrated: Map<Path, CalibrationResult>,
        ) : CommitState
    }

    /** A flat blink in progress: its key and the flats marked rejected. */
    data class CommitDraft(val key: CommitState, val rejected: Set<Path>)

    /** What a flat blink commit works on: the [master] flat, its [flats], the project's lights, and where rejected flats go. */
    data class CommitContext(val master: Path, val flats: List<LightFrame>, val lights: List<LightFrame>, val projectRoot: Path, val ignored: String)

    /** One light to calibrate, with what [Calibrator.calibrate] needs of it. */
    data class FrameConfig(
        val frame: LightFrame,
        val settings: StackingSettings,
        val knownNight: String?,
        val calibratedDir: Path,
        val placement: String?,
        val masters: CalibrationMasters,
    )

    /** The frames of an opened blink, by path. */
    class FrameCatalog(val records: Map<Path, Record>) {
        class Record(val light: LightFrame?)
    }

    /** One row of an opened blink: its frame, what it shows, and the plan for removing it (or why it cannot be). */
    data class FrameEntry(val path: Path, val name: String, val summary: String?, val removal: FrameRemovalPlanner.RemovalOutcome)

    /** A light that fails calibration: why, and the plan for moving it and its calibrated copy aside. */
    data class CalibrationFailureReport(
        val name: String,
        val dateObs: Instant?,
        val reasons: List<String>,
        val outcome: FrameRemovalPlanner.RemovalOutcome,
    )

    @Volatile private var draft: CommitDraft? = null

    /** What the last remote send ended with. */
    @Volatile internal var remoteState: RunState? = null
        private set

    /** The last committed flat blink. */
    @Volatile var committed: BlinkCommit.Session? = null
        private set

    /** The errors of blink commits, newest last. */
    @Volatile var errors: List<String> = emptyList()
        private set

    /** The lights calibrated so far, by light. */
    @Volatile var calibrated: Map<Path, CalibrationResult> = emptyMap()

    fun currentDraft(): CommitDraft? = draft

    fun updateDraft(draft: CommitDraft?) {
        this.draft = draft
        onChange()
    }

    fun applyCommitted(session: BlinkCommit.Session) {
        committed = session
        onChange()
    }

    fun reportError(message: String) {
        errors = errors + message
        onChange()
    }

    /** Commits the flat blink of [snapshot] with the flats the draft rejects; [stage] calibrates the affected lights again. */
    fun commitFlatBlink(scope: CoroutineScope, snapshot: CommitState.Snapshot, context: CommitContext, stage: (List<LightFrame>) -> BatchResult): Job {
        val next = (draft ?: CommitDraft(snapshot, emptySet())).copy(key = CommitState.BlinkKey(snapshot.master))
        updateDraft(next)
        return scope.launch { CommitFlatBlinkTask(snapshot, calibrated, this@StackingCoordinator, context, next, stage).run() }
    }

    /** Calibrates each light of [configs] in turn; the lights calibrated join [calibrated]. */
    suspend fun calibrateFrames(configs: List<FrameConfig>, filing: NightFiler.Context): List<CalibrationOutcome> = withContext(Dispatchers.IO) {
        configs.map { config ->
            ProcessFrameTask(config, calibrated, filing).run().also { outcome ->
                if (outcome is CalibrationOutcome.Calibrated) calibrated = calibrated + (outcome.result.light to outcome.result)
            }
        }
    }

    /** The reports of lights that fail calibration, with the plan for moving each into the [ignored] folder of [projectRoot]. */
    suspend fun reportCalibrationFailures(
        failing: List<Pair<LightFrame, String>>,
        calibratedDir: Path,
        projectRoot: Path,
        ignored: String,
    ): List<CalibrationFailureReport> = withContext(Dispatchers.IO) {
        CalibrationFailureCollector(
            calibratedDir, failing, { listOfNotNull(nightOf(projectRoot, it)) }, { nightOf(projectRoot, it) ?: "" },
            FrameRemovalPlanner.Nights.Empty, StagedFrameMover.DateRules.defaults, ignored, projectRoot, false,
        ).runSuspended()
    }

    /** The rows of a blink opened on [paths] of [catalog], each with its removal plan into the [ignored] folder. */
    suspend fun openBlink(
        paths: List<Path>,
        catalog: FrameCatalog,
        scanned: List<LightFrame>,
        calibratedDir: Path,
        projectRoot: Path,
        ignored: String,
    ): List<FrameEntry> = withContext(Dispatchers.IO) {
        BuildFrameListTask(
            paths, StagedFrameMover::filesUnder, calibratedDir, catalog, scanned.associateBy { it.path },
            { listOfNotNull(nightOf(projectRoot, it)) }, { nightOf(projectRoot, it) ?: "" }, FrameRemovalPlanner.Nights.Empty,
            null, ignored, projectRoot, false,
        ).run()
    }

    companion object {
        const val STACKED = "Stacked"

        /** The night of a frame: the first folder on its path under [project] that names a night. */
        fun nightOf(project: Path, path: Path): String? =
            runCatching { project.relativize(path.parent) }.getOrNull()
                ?.firstNotNullOfOrNull { NightFolderRecord.normalizeNight(it.toString()) }
    }
}
