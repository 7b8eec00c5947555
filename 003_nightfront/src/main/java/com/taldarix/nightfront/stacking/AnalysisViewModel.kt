/*
 * Keeps the stacking screen's Compose state and runs three kinds of background work in the given
 * coroutine scope: report reloads for the open folder, log analysis, and processing of project sub
 * records. Folder work starts with refreshFolderState, which rereads the log folder and drops
 * results that belong to another folder or system. startExport then loads the report, and the
 * sample-store writers rebuild the summary and daily totals after each write. A log analysis job
 * checks that phase still holds its own AnalysisRunning object, and a processing job checks runId,
 * so cancel, reset or a newer start makes an older job discard its outcome.
 */
package com.taldarix.nightfront.stacking

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.ninalog.ActionButton
import com.taldarix.nightfront.ninalog.AnalysisMode
import com.taldarix.nightfront.ninalog.ExportSummary
import com.taldarix.nightfront.ninalog.ExportWriter
import com.taldarix.nightfront.ninalog.FileList
import com.taldarix.nightfront.ninalog.FileNamer
import com.taldarix.nightfront.ninalog.LogAnalyzer
import com.taldarix.nightfront.ninalog.NightEntry
import com.taldarix.nightfront.ninalog.NightSummaryFormatter
import com.taldarix.nightfront.ninalog.OverheadStats
import com.taldarix.nightfront.ninalog.OverheadStatsBuilder
import com.taldarix.nightfront.ninalog.ProgressReporter
import com.taldarix.nightfront.ninalog.ReportResult
import com.taldarix.nightfront.ninalog.ReportSettings
import com.taldarix.nightfront.ninalog.SampleLoader
import com.taldarix.nightfront.ninalog.SampleRecord
import com.taldarix.nightfront.ninalog.StageStatusFormatter
import com.taldarix.nightfront.ninalog.StageStatusInputs
import com.taldarix.nightfront.ninalog.StatusFormatter
import com.taldarix.nightfront.ninalog.StoredSettings
import com.taldarix.nightfront.ninalog.SummaryBuilder
import com.taldarix.nightfront.processing.Processing.ProcessingBatch
import com.taldarix.nightfront.processing.ProcessingConfig
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.jvm.internal.Ref

/**
 * Stacking screen state: the folder's log entries and report, the log
 * analysis run, the sample store updates and the processing run.
 *
 * Folder-bound results are only committed while [currentFolderKey] still
 * matches the key taken when the work started; [mutex] serializes the
 * report reloads and the sample store writes.
 */
class AnalysisViewModel(
    internal val host: AnalysisState,
    private val scope: CoroutineScope,
) {
    /**
     * True when the log folder held at least one log file at the last refreshFolderState;
     * isReadyToAnalyze and every sample-store writer require it.
     */
    var busy by mutableStateOf(false)
        private set

    /**
     * Night entries built from the folder's log files at the last refresh; every selection filter
     * in this class works on this list.
     */
    private var records by mutableStateOf<List<NightEntry>>(emptyList())

    /**
     * The active night filter; selectRecent, selectDates and resetAll are its only writers here.
     */
    var selection by mutableStateOf<AnalysisMode>(AnalysisMode.default())
        private set

    /**
     * Set by exportAfterAnalysis while its job runs and cleared in that job's finally block, so a
     * second call in that window returns null.
     */
    var exporting by mutableStateOf(false)

    /**
     * This class only clears it, on an accepted selectDates and in resetAll.
     */
    var dirty by mutableStateOf(false)

    /**
     * The slot of the recent-nights mode, kept in step by selectRecent and resetAll; selectDates
     * leaves it alone, so it still holds the last recent count after a switch to a date set.
     */
    var recentNightCount by mutableStateOf((AnalysisMode.default() as AnalysisMode.RecentMode).slot())
        private set

    var reloading by mutableStateOf(false) // initially false
        private set

    /**
     * The last loaded report; stageStatus shows it only while lastKey equals the current folder
     * key.
     */
    var result by mutableStateOf<ReportResult?>(null)
        private set

    /**
     * Error text from a failed reload or settings recording; a successful reload clears it, as
     * does a refresh that finds a different folder key.
     */
    var status by mutableStateOf<String?>(null)
        private set

    /**
     * Written by report reloads and sample-store writes; an analysis run only fills it while it is
     * still null.
     */
    var summary by mutableStateOf<ExportSummary?>(null)
        private set

    /**
     * Per-date totals that go with summary; computeDailyTotals narrows them to the selected dates.
     */
    var dailyTotals by mutableStateOf<Map<LocalDate, Double>>(emptyMap())
        private set

    /**
     * Error text from the era writes in runWithLock; a later successful write clears it.
     */
    var note by mutableStateOf<String?>(null)
        private set

    /**
     * The analysis result only while phase is Done; any other phase gives null, which formatStatus
     * treats as having no result.
     */
    val resultRecord: com.taldarix.nightfront.ninalog.AnalysisResult?
        get() = (phase as? AnalysisStatus.Done)?.result

    // The dates of the entries in the current selection.
    private fun selectedDates(): Set<LocalDate> {
        // Collecting into a set makes two entries on the same night count once.
        val filtered = NightSummaryFormatter.recordsFor(selection, records)
        val dates = HashSet<LocalDate>()

        for (e in filtered) {
            dates.add(e.date)
        }

        return dates
    }

    fun recordsInSelection(): List<NightEntry> {
        return NightSummaryFormatter.recordsFor(this.selection, this.records)
    }

    /**
     * Switches to the recent-nights mode for count and mirrors its slot into recentNightCount;
     * unlike selectDates, dirty is left untouched.
     */
    fun selectRecent(count: Int) {
        val modeForId = NightSummaryFormatter.modeForId(count)
        val recent = modeForId as AnalysisMode.RecentMode

        this.selection = recent
        this.recentNightCount = recent.slot()
    }

    /**
     * A date set that modeForDates can't turn into a mode leaves the selection as it was and
     * returns false.
     */
    fun selectDates(dates: Set<LocalDate>): Boolean {
        val mode = NightSummaryFormatter.modeForDates(dates) ?: return false
        this.selection = mode
        this.dirty = false

        return true
    }

    fun buildSummary(): ExportSummary? {
        // With no loaded summary there is nothing to narrow, so the result is null; otherwise the
        // summary is rewritten for the selected dates.
        val base = this.summary ?: return null
        return NightSummaryFormatter.withDates(base, this.selectedDates())
    }

    // The daily totals, filtered to the selected dates.
    fun computeDailyTotals(): Map<LocalDate, Double> {
        return NightSummaryFormatter.filterTotals(this.dailyTotals, this.selectedDates())
    }

    /**
     * Free-form boolean flags kept in Compose state, so readers recompose when one changes.
     */
    private val flags = mutableStateMapOf<String, Boolean>()

    /**
     * A key that was never set reads as the caller's default.
     */
    fun getFlag(key: String, default: Boolean): Boolean = flags.getOrDefault(key, default)

    fun setFlag(key: String, value: Boolean) { flags[key] = value }

    // Its own JVM name: the delegated `records` already compiles to getRecords().
    @JvmName("nightRecords")
    fun getRecords(): List<NightEntry> = records

    /**
     * Reuses the cached FileMover only when it was built for this same Loaded instance, compared
     * by reference and not by equals; any other state builds a new one and caches it. resetAll
     * drops the cache.
     */
    fun getPlanCache(state: ForecastSource.Loaded): FileMover {
        planCache?.let {
            if (it.state === state) return it
        }

        return FileMover(state, scope).also { planCache = it }
    }

    // The saved PHD2 guide-log folder for the current system.
    var phd2LogsFolder by mutableStateOf<Path?>(null)
        private set

    /**
     * No system key or no saved entry means no override. A blank string, or one that Path.of
     * rejects, also gives null instead of an exception.
     */
    private fun loadOutputPath(): Path? {
        val key = host.key() ?: return null
        val saved = AppMessages.store().outputPaths[key] ?: return null

        return saved.takeIf { path -> path.isNotBlank() }?.let { path -> runCatching { Path.of(path) }.getOrNull() }
    }

    // Persists the output folder for the current system and reloads the
    // report. True when a folder and a system are set.
    fun applyFolder(path: Path): Boolean {
        // The path is saved absolute and normalized, then read back through loadOutputPath so
        // phd2LogsFolder matches the stored value, and startExport reloads the report with the new
        // output root.
        val key = host.key()

        if (host.folder() == null || key == null) {
            return false
        }

        AppMessages.put(key, path.toAbsolutePath().normalize().toString())
        phd2LogsFolder = loadOutputPath()
        startExport()

        return true
    }

    // Drops the saved output folder override for the current system.
    fun clearFolder() {
        // Storing null removes the override; unlike applyFolder, no reload is started.
        val key = host.key() ?: return

        AppMessages.put(key, null)
        phd2LogsFolder = loadOutputPath()
    }

    // The output path's status text for display.
    fun formatStatus(): String =
        StatusFormatter.format(this.phd2LogsFolder, this.resultRecord != null, this.resultRecord?.outputTarget)

    /**
     * Key of the folder whose last reload finished, successfully or not; null until then.
     * Comparing it with currentFolderKey tells whether result, summary and status belong to the
     * open folder.
     */
    private var lastKey: Pair<String?, String?>? = null

    /**
     * Increased by every processing start and by resetAll; a processing job that finds a value
     * other than the one it captured drops its outcome.
     */
    private var runId = 0
    /**
     * Cache for getPlanCache, tied to the Loaded state it was built from.
     */
    private var planCache: FileMover? = null
    private val mutex = Mutex()

    /**
     * The system key paired with the folder's absolute path. Either part may be null, for example
     * (null, null) with nothing open, and two keys are equal only when both parts match.
     */
    private fun currentFolderKey(): Pair<String?, String?> {
        return Pair(
            this.host.key(),
            this.host.folder()?.absolutePath
        )
    }

    /**
     * busy is set by refreshFolderState only when the log folder has files, so this needs both
     * files and an open folder.
     */
    fun isReadyToAnalyze(): Boolean = this.busy && this.host.folder() != null

    // The stage status text; the report only counts while it belongs to the current folder.
    fun stageStatus(): String {
        val shownResult = if (this.lastKey == this.currentFolderKey()) this.result else null

        return StageStatusFormatter.format(
            StageStatusInputs(
                this.busy,
                this.host.folder() != null,
                this.reloading,
                shownResult,
                this.status,
                this.folderPath,
                this.summary?.anchor != null,
            )
        )
    }

    /**
     * The zone id from settings is trimmed before parsing; a blank or unknown id makes ZoneId.of
     * throw, and the system default zone is used instead.
     */
    private fun resolveZone(): ZoneId {
        return runCatching { ZoneId.of(this.host.settings().zoneId.trim()) }
            .getOrElse { ZoneId.systemDefault() }
    }

    /**
     * Rereads the log folder and rebuilds busy, records and the output override. A folder that
     * can't be listed counts as empty, like no folder at all. Report fields are cleared only when
     * lastKey differs from the current key, so refreshing the same folder keeps its loaded report.
     */
    fun refreshFolderState() {
        val folder = folderPath
        val paths: List<Path> = if (folder != null) runCatching { FileNamer.logFiles(folder) }.getOrDefault(emptyList()) else emptyList()

        this.busy = paths.isNotEmpty()
        this.records = NightSummaryFormatter.entriesFor(paths)
        this.phd2LogsFolder = loadOutputPath()

        if (lastKey != currentFolderKey()) {
            this.result = null
            this.summary = null
            this.dailyTotals = emptyMap()
            this.note = null
            this.status = null
        }

    }

    var onFinished: (() -> Unit)? = null
        private set

    /**
     * Reloads only when the last finished reload was for another folder or system. startExport
     * then repeats the refresh before its readiness check.
     */
    fun refreshAndReconcile() {
        refreshFolderState()

        if (lastKey != currentFolderKey()) {
            startExport()
        }
    }

    // Reloads the report for the current folder in the background.
    fun startExport() {
        refreshFolderState()
        // `reloading` stays true while a reload is in flight, so a second call returns early. It is
        // also skipped when the folder has no log files.
        if (!this.isReadyToAnalyze() || this.reloading) {
            return
        }

        // buildExportRequest gives null only when no folder is open.
        val request: ReportSettings? = this.buildExportRequest()

        if (request == null) {
            return
        }

        // The key is taken before the launch, so a switch of folder or system during the reload
        // can be detected when it ends.
        val key = this.currentFolderKey()

        // Set before the launch, so a call made before the coroutine starts is already turned
        // away.
        this.reloading = true

        this.scope.launch {
            try {
                // ReloadLambda yields the report paired with its daily totals; the read runs on
                // the IO dispatcher.
                val pair = this@AnalysisViewModel.mutex.withLock {
                    withContext(Dispatchers.IO) { ReloadLambda(this@AnalysisViewModel, request).invokeAsync(this) }
                }
                // A reload whose folder was switched meanwhile is dropped, and lastKey keeps its
                // old value.
                if (this@AnalysisViewModel.currentFolderKey() == key) {
                    this@AnalysisViewModel.result = pair.first
                    this@AnalysisViewModel.summary = pair.first.summary
                    this@AnalysisViewModel.dailyTotals = pair.second
                    this@AnalysisViewModel.status = null
                    this@AnalysisViewModel.lastKey = key
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends cancelled. The finally block
                // still clears `reloading`.
                throw e
            } catch (other: Exception) {
                // A failure is also stored as lastKey, so refreshAndReconcile won't retry the same
                // folder until the key changes; the text falls back to the exception's class name.
                if (this@AnalysisViewModel.currentFolderKey() == key) {
                    this@AnalysisViewModel.status = other.message ?: other::class.simpleName
                    this@AnalysisViewModel.lastKey = key
                }
            } finally {
                this@AnalysisViewModel.reloading = false
            }
        }
    }

    /**
     * Lifecycle of the log analysis: Idle, AnalysisRunning, then Done, Notice, Failed or
     * Cancelled. A job compares phase by identity with the AnalysisRunning it created, so
     * cancelAnalysis or resetAll makes the old job discard its outcome.
     */
    var phase by mutableStateOf<AnalysisStatus>(AnalysisStatus.Idle)
        private set

    /**
     * Written through setProgress by the polling loop, and reset to 0.0 at each run start and by
     * resetAll.
     */
    var progress by mutableStateOf(0.0)
        private set

    internal fun setProgress(value: Double) {
        progress = value
    }

    var folderName by mutableStateOf<String?>(null)
        private set

    var logFiles by mutableStateOf<List<Path>>(emptyList())
        private set

    var planFiles by mutableStateOf<List<Path>>(emptyList())
        private set

    /**
     * Set when a run ends in Done, not when it starts; cleared at each run start.
     * exportAfterAnalysis needs it non-null.
     */
    var startedAt by mutableStateOf<Instant?>(null)
        private set

    /**
     * The action from the last resolved inputs; any change to the chosen files clears it.
     */
    var stats by mutableStateOf<ActionButton?>(null)
        private set

    var pinned by mutableStateOf(false)

    fun clearLogFiles() = chooseLogFiles(emptyList())

    fun clearPlanFiles() = choosePlanFiles(emptyList())

    // A fresh choice replaces the previous set and clears any result.
    // Ignored while a run is in flight.
    fun chooseLogFiles(paths: List<Path>) {
        if (this.phase is AnalysisStatus.AnalysisRunning) {
            return
        }

        this.logFiles = paths
        this.stats = null
        // Resetting to Idle also drops a Done, Notice, Failed or Cancelled outcome from an earlier
        // run.
        this.phase = AnalysisStatus.Idle
    }

    /**
     * Follows the same rules as chooseLogFiles, for the plan files.
     */
    fun choosePlanFiles(paths: List<Path>) {
        if (this.phase is AnalysisStatus.AnalysisRunning) {
            return
        }

        this.planFiles = paths
        this.stats = null
        this.phase = AnalysisStatus.Idle
    }

    // Picks add to the current selection instead of replacing it.
    fun addLogFiles(paths: List<Path>) = chooseLogFiles(
        mergeDistinctPaths(this.logFiles, paths)
    )

    /**
     * Like addLogFiles, merges the picked paths into the current plan files through
     * mergeDistinctPaths.
     */
    fun addPlanFiles(paths: List<Path>) = choosePlanFiles(
        mergeDistinctPaths(this.planFiles, paths)
    )

    // The analysis job runs in the model's scope.
    fun analyzeFiles(logs: List<Path> = this.logFiles, plans: List<Path> = this.planFiles): Job? {
        // Runs the given files through LogAnalyzer.analyze; the overload below takes the processor
        // as a parameter.
        return analyzeFiles(logs, plans) { settings, reporter -> LogAnalyzer.analyze(settings, reporter) }
    }

    /**
     * Returns null without starting anything for an empty log list or while a run is in flight.
     * The files are stored before the run, and the resolve step hands them back with no samples,
     * no dates and no summary pair.
     */
    internal fun analyzeFiles(
        logs: List<Path>,
        plans: List<Path>,
        process: (AnalysisSettings, ProgressReporter) -> com.taldarix.nightfront.ninalog.AnalysisResult
    ): Job? {
        if (logs.isEmpty()) {
            return null
        }

        if (this.phase is AnalysisStatus.AnalysisRunning) {
            return null
        }

        this.logFiles = logs
        this.planFiles = plans

        // readsFolder is false, so resolve runs in place inside the job without an IO dispatch.
        return runAnalysis(process, false, this.phd2LogsFolder) { AnalysisResult(logs, plans, emptyList(), ActionButton.None, null, null, null) }
    }

    /**
     * Analyzes the open folder's logs for the current selection, with LogAnalyzer as the
     * processor.
     */
    fun analyzeAll(): Job? = analyzeFolder({ settings, reporter -> LogAnalyzer.analyze(settings, reporter) })

    internal fun analyzeFolder(
        process: (AnalysisSettings, ProgressReporter) -> com.taldarix.nightfront.ninalog.AnalysisResult,
        presets: FolderInputs? = null
    ): Job? {
        // Presets replace the inputs read from the open folder. The selection and folder key are
        // captured here, so a selection change during the run doesn't alter which nights are read,
        // and any summary found is tagged with the starting folder.
        val folder = presets ?: buildFolderInputs() ?: return null
        val dateMode = this.selection

        val startKey = this.currentFolderKey()

        return runAnalysis(process, true, this.phd2LogsFolder) { analyzeInputs(folder, dateMode, startKey) }
    }

    /**
     * Null with no open folder or while a run is in flight. Logs come from the folder's log
     * directory, plans from the folder's parent, and the folder itself is the config directory
     * later read by SummaryBuilder and SampleLoader.
     */
    private fun buildFolderInputs(): FolderInputs? {
        val file = host.folder() ?: return null
        val folder = file.toPath()

        if (phase is AnalysisStatus.AnalysisRunning) {
            return null
        }

        return FolderInputs(
            FileNamer.logDir(folder),
            this.parentPath,
            folder,
            this.host.key()
        )
    }

    /**
     * Switches phase to a fresh AnalysisRunning at once, so any further start is refused until it
     * ends, then resolves the inputs, sizes the work and runs process off the calling thread.
     * After the work the job returns early unless phase still holds this exact running instance.
     */
    private fun runAnalysis(
        process: (AnalysisSettings, ProgressReporter) -> com.taldarix.nightfront.ninalog.AnalysisResult,
        readsFolder: Boolean,
        savedOutput: Path?,
        resolve: () -> AnalysisResult,
    ): Job? {
        if (this.phase is AnalysisStatus.AnalysisRunning) {
            return null
        }
        // The total starts at 0 and is set once the log file sizes are known.
        val progressReporter = ProgressReporter(0L)
        val running = AnalysisStatus.AnalysisRunning(progressReporter)

        this.progress = 0.0
        this.startedAt = null
        this.stats = null
        this.phase = running

        return this.scope.launch {
            // Flag shared with the polling loop and set in the finally block, so the loop sees the
            // end of the run even before it is cancelled.
            val jobDone = Ref.BooleanRef()
            // Polls the reporter only while this run is still the current phase.
            val ticker = launch { PollingLoop(this@AnalysisViewModel, running, progressReporter, jobDone).invokeAsync(this) }

            val outcome = try {
                runCatching {
                    // Folder inputs touch the file system and go to the IO dispatcher; preset file
                    // lists resolve in place.
                    val resolvedInputs = if (!readsFolder) resolve() else withContext(Dispatchers.IO) { ResultLambda(resolve).invokeAsync(this) }

                    // A cancel or reset during resolution has replaced phase. The thrown
                    // CancellationException is caught by runCatching, and the phase check after
                    // the finally block then discards the outcome.
                    if (this@AnalysisViewModel.phase !== running) {
                        throw CancellationException("log analysis cancelled")
                    }

                    this@AnalysisViewModel.logFiles = resolvedInputs.logFiles
                    this@AnalysisViewModel.planFiles = resolvedInputs.planFiles
                    this@AnalysisViewModel.stats = resolvedInputs.stats

                    // The folder summary is adopted only if the key is unchanged and no summary is
                    // loaded yet, so it never replaces one from a reload or a sample-store write.
                    resolvedInputs.pair?.let { (key, summaryValue) ->
                        if (this@AnalysisViewModel.currentFolderKey() == key) {
                            if (this@AnalysisViewModel.summary == null) {
                                this@AnalysisViewModel.summary = summaryValue
                            }
                        }
                    }

                    // With no logs left after resolving, the run ends as a Notice and the
                    // processor is never called.
                    if (resolvedInputs.logFiles.isEmpty()) {
                        NoLogsNote(resolvedInputs.note ?: "There is no log file to read.")
                    } else {
                        // The total is the sum of the log files' sizes in bytes, an unreadable
                        // file counting as 0; for example files of 1000 and 3000 bytes give 4000.
                        val total = resolvedInputs.logFiles.sumOf { runCatching { Files.size(it) }.getOrElse { 0L } }
                        progressReporter.setTotal(total)

                        val settings = AnalysisSettingsFactory.build(
                            this@AnalysisViewModel.host,
                            resolvedInputs.logFiles,
                            resolvedInputs.planFiles,
                            resolvedInputs.samples
                        )
                        // A saved output folder redirects the output, along with the dates the
                        // folder analysis chose; file-list runs pass null dates.
                        val runSettings = if (savedOutput == null) settings else settings.copy(outputTarget = com.taldarix.nightfront.ninalog.OutputTarget(savedOutput, resolvedInputs.dates))

                        // The processor runs on the Default dispatcher and reports through
                        // progressReporter, which cancelAnalysis cancels.
                        withContext(Dispatchers.Default) { CallbackLambda(process, runSettings, progressReporter).invokeAsync(this) }
                    }
                }
            } finally {
                // The flag is set before the ticker is cancelled, so the loop doesn't treat the
                // run as live.
                jobDone.element = true
                ticker.cancel()
            }

            // A cancelled job or a replaced phase leaves phase as the replacing call set it.
            if (!isActive || this@AnalysisViewModel.phase !== running) {
                return@launch
            }

            // A success carrying an analysis result becomes Done and stamps startedAt; a
            // NoLogsNote becomes Notice. Any thrown failure becomes Failed, its text falling back
            // to the class name and then to a fixed message.
            val cause = outcome.exceptionOrNull()
            if (cause == null) {
                val value = outcome.getOrNull()
                if (value is com.taldarix.nightfront.ninalog.AnalysisResult) {
                    this@AnalysisViewModel.phase = AnalysisStatus.Done(value)
                    this@AnalysisViewModel.startedAt = Instant.now()
                } else if (value is NoLogsNote) {
                    this@AnalysisViewModel.phase = AnalysisStatus.Notice(value.note)
                }
            } else {
                this@AnalysisViewModel.phase = AnalysisStatus.Failed(cause.message ?: cause::class.simpleName ?: "the analysis failed")
            }
        }
    }

    /**
     * Paths for a folder analysis: log directory, plans location, config directory and system key.
     * plans and config may be null, and a plans path that is not a directory yields no plan files.
     */
    data class FolderInputs(
        val logs: Path,
        val plans: Path?,
        val config: Path?,
        val systemId: String?
    )

    /**
     * Resolved run inputs, apart from the analyzer's result type of the same simple name: the
     * files to read, the samples, the action, a note for the empty case, the chosen dates, and a
     * summary tagged with the folder key it was found for.
     */
    internal class AnalysisResult(
        val logFiles: List<Path>,
        val planFiles: List<Path>,
        val samples: List<SampleRecord>,
        val stats: ActionButton?,
        val note: String?,
        val dates: Set<LocalDate>?,
        val pair: Pair<Pair<String?, String?>, ExportSummary>?,
    )

    /**
     * Marks a run with no logs; runAnalysis turns it into a Notice phase.
     */
    private class NoLogsNote(val note: String)

    /**
     * Runs on the IO dispatcher from runAnalysis. It filters the log directory's entries by the
     * captured selection, then reads the folder summary, plan files and samples, and builds the
     * action from their counts.
     */
    private fun analyzeInputs(
        inputs: FolderInputs,
        dateMode: AnalysisMode,
        startKey: Pair<String?, String?>
    ): AnalysisResult {
        val logs = inputs.logs
        val plans = inputs.plans
        val configDir = inputs.config
        val systemKey = inputs.systemId

        val results = NightSummaryFormatter.recordsFor(
            dateMode,
            NightSummaryFormatter.entriesFor(FileNamer.logFiles(logs))
        )

        if (results.isEmpty()) {
            // With no entries in the selection, there are no log files, so the run ends as a
            // Notice. The note slot takes FileNamer.noNightNotice(logs).
            return AnalysisResult(emptyList(), emptyList(), emptyList(), null, FileNamer.noNightNotice(logs), null, null)
        }

        /**
         * A failure while building the summary becomes null, which also means no samples are read.
         */
        val folderSummary = if (configDir != null) {
            runCatching { SummaryBuilder.SummaryBuilderInstance.build(configDir, systemKey) }.getOrNull()
        } else {
            null
        }

        /**
         * Only a plans path that is an existing directory is normalized into a file list.
         */
        val normalizedPlans = plans?.takeIf { Files.isDirectory(it) }?.let { FileList.normalize(listOf(it)) }
            ?: emptyList<Path>()

        val sampleRecords = if (configDir != null && folderSummary != null) {
            SampleLoader.read(configDir, folderSummary)
        } else {
            emptyList<SampleRecord>()
        }

        /**
         * Files are ordered by night date; the files within one night keep their entry order.
         */
        val logFilesByDate = results.sortedBy { entry -> entry.date }.flatMap { entry -> entry.files }

        /**
         * Only samples whose path is an existing regular file count toward the action.
         */
        val existingSampleCount = sampleRecords.count { rec -> Files.isRegularFile(rec.path) }

        val chosenDates = results.map { it.date }
        /**
         * For example, three chosen nights under a recent mode, with 2 plan files and 5 existing
         * samples, give Summary(dates, true, 2, 5).
         */
        val action = ActionButton.Summary(chosenDates, dateMode is AnalysisMode.RecentMode, normalizedPlans.size, existingSampleCount)
        /**
         * The summary is handed back only when it has an anchor, tagged with the key captured at
         * the start of the run.
         */
        val anchoredPair = if (folderSummary != null && folderSummary.anchor != null) {
            Pair(startKey, folderSummary)
        } else {
            null
        }

        return AnalysisResult(logFilesByDate, normalizedPlans, sampleRecords, action, null, chosenDates.toSet(), anchoredPair)
    }

    /**
     * Cancels the reporter and sets Cancelled right away; the running job then sees that phase no
     * longer matches and discards its outcome. Does nothing unless a run is in flight.
     */
    fun cancelAnalysis() {
        val running = this.phase as? AnalysisStatus.AnalysisRunning ?: return

        running.reporter.cancel()

        this.phase = AnalysisStatus.Cancelled
    }

    fun changeFolderName(name: String) {
        this.folderName = name
    }

    /**
     * Processing lifecycle: Idle, Loading, then Loaded or Failed; while Loading, both start
     * methods return null.
     */
    var runState by mutableStateOf<ForecastSource>(ForecastSource.Idle)
        private set

    /**
     * Refuses to start while Loading or without a Projects root. With no checked node it also
     * stops, unless the scan has ended with an error. Inputs are captured on the calling thread,
     * the batch runs on IO, and the outcome is dropped if runId has moved on.
     */
    fun startProcessing(): Job? {
        if (runState is ForecastSource.Loading) {
            return null
        }

        if (AppSettings.projectsRoot() == null) {
            runState = ForecastSource.Failed("Set the Projects root in App settings › Paths: the sub records live in its rig folders.")
            return null
        }

        val coordinator = host.coordinator()
        val coordinatorNodes = coordinator.nodes()
        val checkedNodes = coordinatorNodes.filter { it.isSelected() }
        val selectedKeys = checkedNodes.map { it.key() }
        val labels = checkedNodes.associate { it.key() to it.label() }

        if (selectedKeys.isEmpty() && (coordinator.scanError() == null || coordinator.scanning())) {
            runState = ForecastSource.Failed("The Projects tree is not scanned yet: press Analyze again once Processing's scan ends.")
            return null
        }

        val blocks = host.blocks().map { block -> ProcessingBatch.Entry(block.api, block.label) }
        val batch = ProcessingBatch(blocks)
        // The expected count is the sum of the per-key counts for the checked nodes, a key missing
        // from counts adding 0; counts of 12 and 8 give 20.
        val total = selectedKeys.sumOf { coordinator.counts()[it.id] ?: 0 }
        val root = AppSettings.outputRoot()

        runState = ForecastSource.Loading
        // Each start increases runId, and the captured value identifies this job.
        runId++
        val capturedRunId = runId

        return this.scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    batch.run(selectedKeys, root, total)
                }

                // resetAll or a newer start has changed runId, so this outcome is stale.
                if (runId != capturedRunId) return@launch

                // Each project takes its node label, or rig/project when no label was captured for
                // the key.
                val projects = result.projects.map { projectAtom ->
                    ForecastSource.Project(
                        key = projectAtom.key,
                        label = labels[projectAtom.key] ?: projectAtom.key.rig + "/" + projectAtom.key.project,
                        series = projectAtom.series
                    )
                }
                // The atom for the selected block's API is chosen; with no match or no selected
                // block the first atom is taken, or null when the sweep is empty.
                val atoms = com.taldarix.nightfront.processing.AdaptiveForecaster.sweep(result.raw)
                val selectedApi = host.blocks().getOrNull(host.selectedTarget())?.api
                val chosen = atoms.firstOrNull { it.api == selectedApi } ?: atoms.firstOrNull()

                // An empty project list counts as a failure even though the batch ran.
                projects.isNotEmpty()
                    .let {
                        if (it) ForecastSource.Loaded(result.raw, atoms, projects, chosen, result)
                        else ForecastSource.Failed("The Projects root holds no sub records.")
                    }
                    .let { nextState ->
                        runState = nextState
                    }
            } catch (e: Exception) {
                // A stale failure is dropped too; the text falls back to the class name and then
                // to a fixed message.
                if (runId != capturedRunId) return@launch

                runState = ForecastSource.Failed(e.message ?: e::class.simpleName ?: "FITS processing failed")
            }
        }
    }

    /** The run id as [FetchCoroutine] compares it: a newer start or a reset replaces an older fetch. */
    val generation: Int get() = runId

    // Named apart from runState's own private setter on the JVM.
    @JvmName("updateRunState")
    fun setRunState(state: ForecastSource) {
        runState = state
    }

    /** Reads the sub records of [files], named as their rigs' [indexes] name them, like [startProcessing]. */
    fun startProcessingFrom(files: List<ProjectEntry>, indexes: Map<ProjectEntry, ProcessingIndex>): Job? {
        if (runState is ForecastSource.Loading) return null
        // Unlike startProcessing, only the Output root is needed here.
        val root = AppSettings.outputRoot() ?: run {
            runState = ForecastSource.Failed("Set the Output root in App settings › Paths: sub-records.csv is written there.")
            return null
        }
        val group = ProcessingConfig.Group(host.blocks().map { block -> ProcessingBatch.Entry(block.api, block.label) })
        runState = ForecastSource.Loading
        runId++
        val fetch = FetchCoroutine(generation, this, files, group, 20, root, indexes)
        // The fetch holds the generation read after the increment, so it can tell when resetAll or
        // a later start has replaced it.
        return scope.launch { fetch.invokeAsync(this) }
    }

    /**
     * Returns to the start state: cancels a running analysis through its reporter, drops the plan
     * cache and output override, restores the default selection, and increases runId so a
     * processing job still in flight discards its result. result, summary, dailyTotals, note,
     * status and lastKey are left for refreshFolderState to handle.
     */
    fun resetAll() {
        (this.phase as? AnalysisStatus.AnalysisRunning)?.reporter?.cancel()
        this.phase = AnalysisStatus.Idle
        this.progress = 0.0
        this.logFiles = emptyList()
        this.planFiles = emptyList()
        this.folderName = null
        this.startedAt = null
        this.stats = null
        this.pinned = false
        this.dirty = false
        this.exporting = false
        this.runState = ForecastSource.Idle
        this.runId += 1
        this.planCache = null
        this.phd2LogsFolder = null
        this.selection = AnalysisMode.default()
        this.recentNightCount = (AnalysisMode.default() as AnalysisMode.RecentMode).slot()
    }

    // Overhead statistics for the selected summary and daily totals.
    fun buildChart(): OverheadStats? {
        // Null until a summary is loaded; otherwise the date-filtered summary and totals are
        // combined with the host's settings and the resolved zone.
        val selectedSummary = buildSummary() ?: return null
        return OverheadStatsBuilder.build(
            selectedSummary,
            AnalysisSettingsFactory.forHost(this.host),
            this.computeDailyTotals(),
            this.resolveZone()
        )
    }

    // Daily totals for the summary; empty when they can't be read.
    internal fun dailyTotals(path: Path, summary: ExportSummary?): Map<LocalDate, Double> =
        runCatching { SummaryBuilder.SummaryBuilderInstance.build(path, summary) }
            .getOrDefault(emptyMap())

    // The report request for the current folder, or null without one.
    private fun buildExportRequest(): ReportSettings? {
        // Null only when no folder is open. The folder serves as config folder, its log directory
        // as the log source, and the saved output override as the explicit output root.
        val file = host.folder() ?: return null
        val folderPath = file.toPath()
        val path = file.toPath()

        return ReportSettings(
            configFolder = folderPath,
            userSuppliedRange = host.key(),
            ninaLogs = FileNamer.logDir(path),
            parent = this.parentPath,
            configName = host.configName(),
            samplePath = host.sampleStore(),
            zoneId = this.resolveZone(),
            startedAt = null,
            existingRange = null,
            systemId = AnalysisSettingsFactory.systemId(host),
            configPath = AnalysisSettingsFactory.config(host),
            explicitOutputRoot = this.phd2LogsFolder,
        )
    }

    /**
     * The open folder's log directory, or null with no folder open; refreshFolderState lists it
     * for log files.
     */
    val folderPath: Path?
        get() = host.folder()?.toPath()?.let { FileNamer.logDir(it) }

    /**
     * Parent of the open folder's absolute path, used as the plans location for folder analysis
     * and in the report request.
     */
    val parentPath: Path?
        get() = host.folder()?.absoluteFile?.parentFile?.toPath()

    // Records an applied settings change in the sample store and reloads the summary.
    fun applySettings(new: StoredSettings, old: StoredSettings): Job? {
        // The refresh runs first so the readiness check sees the current folder. exported tells
        // the writer whether a summary was already loaded, and the change is stamped with the time
        // of the call rather than of the write.
        refreshFolderState()

        val file = host.folder() ?: return null
        if (!this.isReadyToAnalyze()) {
            return null
        }

        val exported = this.summary != null

        val key = this.currentFolderKey()
        val now = Instant.now()
        val chosenKey = this.host.key()

        return this.scope.launch {
            this@AnalysisViewModel.mutex.withLock {
                val outcome = withContext(Dispatchers.IO) {
                    runCatching {
                        // When exportSettings returns null, the loaded state stays as it is;
                        // otherwise daily totals are rebuilt for the returned summary.
                        com.taldarix.nightfront.ninalog.exportSettings(file, new, old, now, exported, chosenKey)
                            ?.let { range -> range to this@AnalysisViewModel.dailyTotals(file.toPath(), range) }
                    }
                }

                val failure = outcome.exceptionOrNull()
                // runCatching also catches cancellation, so it is rethrown to keep the job
                // cancelled instead of reporting it as a failure.
                if (failure is CancellationException) {
                    throw failure
                }

                if (this@AnalysisViewModel.currentFolderKey() == key) {
                    outcome.onSuccess { loaded ->
                        loaded?.let {
                            this@AnalysisViewModel.summary = it.first

                            this@AnalysisViewModel.dailyTotals = it.second
                        }
                    }
                        .onFailure { throwable ->
                            this@AnalysisViewModel.status = "the Apply was made but could not be recorded in the sample store (" + throwable.message + ")"
                        }
                }
            }
        }
    }

    // Records the settings change at the time of the finished analysis and
    // rebuilds the summary; null unless an analysis is done.
    fun exportAfterAnalysis(settings: StoredSettings, previous: StoredSettings): Job? {
        val file = host.folder() ?: return null
        val analyzedAt = this.startedAt
        // startedAt is set only by a Done run, so this needs a finished analysis; exporting turns
        // away a second call until the first job ends.
        if (analyzedAt == null || this.exporting) {
            return null
        }

        this.exporting = true
        val key = this.currentFolderKey()

        return this.scope.launch {
            try {
                val outcome = this@AnalysisViewModel.mutex.withLock {
                    withContext(Dispatchers.IO) {
                        // The finish time of the analysis is the stamp, and a missing system key
                        // is passed as an empty string.
                        ExportLambda(this@AnalysisViewModel, file, settings, previous, analyzedAt, true, host.key().orEmpty()).invokeAsync(this)
                    }
                }
                if (this@AnalysisViewModel.currentFolderKey() == key) {
                    outcome.onSuccess { loaded ->
                        loaded?.let {
                            this@AnalysisViewModel.summary = it.first
                            this@AnalysisViewModel.dailyTotals = it.second
                        }
                    }.onFailure { throwable ->
                        this@AnalysisViewModel.status = "the settings could not be recorded in the sample store (" + throwable.message + ")"
                    }
                }
            } finally {
                this@AnalysisViewModel.exporting = false
            }
        }
    }

    // Records a new era at [date] with the given kinds. True when the
    // request was accepted.
    fun recordEraWithKinds(date: LocalDate, exposureId: String, kinds: com.taldarix.nightfront.ninalog.EraKinds): Boolean {
        // True means the job was launched; its outcome arrives later through summary or note. The
        // summary and zone are captured now, so the write uses the values shown when the request
        // was made.
        val openFolder = this.host.folder()?.toPath()
        if (!this.isReadyToAnalyze() || openFolder == null) {
            return false
        }

        val existingSummary = this.summary
        val zone = this.resolveZone()

        this.runWithLock(
            dir = openFolder,
            write = { recorded -> this.writeEraWithKinds(date, existingSummary, zone, exposureId, kinds, recorded) },
            onError = ::eraErrorMessage
        )

        return true
    }

    // Discards the samples at the era instant of [date]. True when the
    // request was accepted.
    fun recordEra(date: LocalDate): Boolean {
        // Same checks and capture as recordEraWithKinds; only the write and the error text differ.
        val openFolder = this.host.folder()?.toPath()
        if (!this.isReadyToAnalyze() || openFolder == null) {
            return false
        }

        val existingSummary = this.summary
        val zone = this.resolveZone()

        this.runWithLock(
            dir = openFolder,
            write = { recorded -> this.writeEra(date, existingSummary, zone, recorded) },
            onError = ::discardErrorMessage
        )

        return true
    }

    /**
     * Shared body of the era writes: under the mutex and on IO it runs write, then rebuilds the
     * summary and daily totals from the folder. A success clears note, a failure sets it through
     * onError, and nothing is committed if the folder key has changed.
     */
    private fun runWithLock(
        dir: Path,
        write: (Path) -> Unit,
        onError: (Throwable) -> String,
    ): Job {
        val key = this.currentFolderKey()
        val chosenKey = this.host.key()

        return this.scope.launch {
            this@AnalysisViewModel.mutex.withLock {
                val outcome = withContext(Dispatchers.IO) {
                    runCatching {
                        write(dir)
                        val rebuiltSummary = SummaryBuilder.SummaryBuilderInstance.build(dir, chosenKey)
                        Pair(rebuiltSummary, this@AnalysisViewModel.dailyTotals(dir, rebuiltSummary))
                    }
                }

                val failure = outcome.exceptionOrNull()
                // Cancellation caught by runCatching is rethrown, so the job ends cancelled
                // instead of showing an error note.
                if (failure is CancellationException) {
                    throw failure
                }

                if (this@AnalysisViewModel.currentFolderKey() == key) {
                    outcome.onSuccess {
                        this@AnalysisViewModel.summary = it.first
                        this@AnalysisViewModel.dailyTotals = it.second
                        this@AnalysisViewModel.note = null
                    }.onFailure { throwable ->
                        this@AnalysisViewModel.note = onError(throwable)
                    }
                }
            }
        }
    }

    /**
     * Without a loaded summary, one is built from the folder; the era instant comes from the date,
     * that summary and the zone.
     */
    private fun writeEraWithKinds(
        date: LocalDate,
        knownSummary: ExportSummary?,
        zone: ZoneId,
        exposureId: String,
        kinds: com.taldarix.nightfront.ninalog.EraKinds,
        dir: Path
    ) {
        val resolved = knownSummary ?: SummaryBuilder.SummaryBuilderInstance.build(dir, this.host.key())
        val era = OverheadStatsBuilder.instantFor(date, resolved, zone)

        ExportWriter.write(dir, era, exposureId, kinds.getKinds())
    }

    /**
     * Same instant derivation as writeEraWithKinds, but the write gets only the instant, with no
     * exposure id or kinds.
     */
    private fun writeEra(
        date: LocalDate,
        knownSummary: ExportSummary?,
        zone: ZoneId,
        dir: Path
    ) {
        val resolved = knownSummary ?: SummaryBuilder.SummaryBuilderInstance.build(dir, this.host.key())
        val era = OverheadStatsBuilder.instantFor(date, resolved, zone)

        ExportWriter.write(dir, at = era)
    }

    /**
     * Both error texts append the exception's message, which Kotlin string concatenation renders
     * as null when there is none.
     */
    private fun eraErrorMessage(error: Throwable): String = "The new era could not be recorded: " + error.message

    private fun discardErrorMessage(error: Throwable): String = "The samples could not be discarded: " + error.message

}
