package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.stacking.AnalysisSettings
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** A reload of the night-log report: the config folder [configFolder], its `nina-logs` folder [ninaLogs], the store and the PHD2 folder. */
data class ReportSettings(
    val configFolder: Path,
    val userSuppliedRange: String?,
    val ninaLogs: Path,
    val parent: Path?,
    val configName: String?,
    val samplePath: Path?,
    val zoneId: ZoneId,
    val startedAt: Instant?,
    val existingRange: ExportSummary?,
    val systemId: String?,
    val configPath: Path?,
    val explicitOutputRoot: Path?,
    val profile: String? = null,
    val filters: List<String>? = null,
    val dates: Set<LocalDate>? = null,
) {
    val folder: Path get() = configFolder
}

/** What a reload found: the nights in `nina-logs` (of [ReportSettings.dates] when given), how many were newly recorded, and the store's summary. */
class ReportResult(val nights: List<LocalDate>, val recorded: Int, val summary: ExportSummary?)

/** Reloads the report: records each night of `nina-logs` not yet in the sample store, then sums the store up. */
object ProcessRunner {
    fun run(settings: ReportSettings): ReportResult {
        val entries = NightSummaryFormatter.entriesFor(FileNamer.logFiles(settings.ninaLogs))
        val store = settings.samplePath ?: SampleStore.file(settings.configFolder)
        // Files once recorded stay recorded, so a discarded night is not read back in.
        val known = SampleStore.read(store).filter { it.kind == "sample" }.flatMap { it.files }.toSet()
        val fresh = entries.filter { e -> e.files.any { it.toString() !in known } }
        for (e in fresh) {
            val target = settings.explicitOutputRoot?.let { OutputTarget(it, setOf(e.date)) }
            val night = LogAnalyzer.analyze(AnalysisSettings(e.files, outputTarget = target), ProgressReporter(0)).nights.single()
            ExportWriter.writeSample(store, settings.systemId, night)
        }
        val shown = entries.map { it.date }.filter { settings.dates == null || it in settings.dates }
        return ReportResult(shown, fresh.size, SummaryBuilder.SummaryBuilderInstance.build(settings.configFolder, settings.systemId))
    }
}

/** The inputs of an analysis run, as the status line tells them. */
sealed interface ActionButton {
    object None : ActionButton
    data class Summary(val dates: List<LocalDate>, val recent: Boolean, val planCount: Int, val sampleCount: Int) : ActionButton
}

data class StageStatusInputs(
    val hasLogs: Boolean,
    val hasFolder: Boolean,
    val reloading: Boolean,
    val result: ReportResult?,
    val status: String?,
    val logFolder: Path?,
    val hasAnchor: Boolean,
)

/** The `nina-logs` status line. */
object StageStatusFormatter {
    fun format(inputs: StageStatusInputs): String = with(inputs) {
        when {
            !hasFolder -> "Save this config to read the night logs beside it."
            reloading -> "Reading…"
            status != null -> "The night logs could not be read: $status"
            !hasLogs -> "No night log in nina-logs yet" + (logFolder?.let { " ($it)" } ?: "") + "."
            result == null -> "Night logs found; press Check now to record them."
            else -> "${result.nights.size} nights in nina-logs, ${result.recorded} newly recorded; " +
                if (hasAnchor) "the sample store holds ${result.summary?.storedNights?.size ?: 0} nights." else "nothing in the sample store yet."
        }
    }
}

/** The PHD2 guide-log folder status line. */
object StatusFormatter {
    fun format(folder: Path?, hasResult: Boolean, target: OutputTarget?): String = when {
        folder == null -> "No PHD2 folder: guiding time is not read."
        !folder.toFile().isDirectory -> "The PHD2 folder $folder is missing."
        hasResult && target != null -> "${FileNamer.guideLogs(target.path, target.dates).size} PHD2 guide logs were read for the analyzed nights."
        else -> "${FileNamer.guideLogs(folder, null).size} PHD2 guide logs in the folder; Analyze reads those of the selected nights."
    }
}
