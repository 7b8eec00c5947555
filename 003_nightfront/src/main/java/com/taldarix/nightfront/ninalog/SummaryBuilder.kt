package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.stacking.AnalysisSettings
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * One line of the sample store, `nightfront-samples.jsonl` beside the config: a night's sample
 * (its totals and log files), a settings change, the start of an era, or a discard of a night's samples.
 */
@Serializable
internal data class StoreLine(
    val kind: String,
    val at: String,
    val systemId: String? = null,
    val night: String? = null,
    val exposureSeconds: Double = 0.0,
    val overheadSeconds: Double = 0.0,
    val files: List<String> = emptyList(),
    val exposureId: String? = null,
    val kinds: List<String> = emptyList(),
    val changes: Map<String, String> = emptyMap(),
)

/** The sample store file of a config folder, read and appended line by line. */
internal object SampleStore {
    private val json = Json { ignoreUnknownKeys = true }

    fun file(folder: Path): Path = folder.resolve("nightfront-samples.jsonl")

    fun read(file: Path): List<StoreLine> =
        if (!Files.isRegularFile(file)) emptyList()
        else Files.readAllLines(file).filter { it.isNotBlank() }.map { json.decodeFromString(StoreLine.serializer(), it) }

    fun append(file: Path, line: StoreLine) {
        file.parent?.let { Files.createDirectories(it) }
        Files.writeString(file, json.encodeToString(StoreLine.serializer(), line) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }

    fun rewrite(file: Path, lines: List<StoreLine>) {
        Files.write(file, lines.map { json.encodeToString(StoreLine.serializer(), it) })
    }
}

/** A night as the sample store holds it. */
data class StoredNight(val date: LocalDate, val exposureSeconds: Double, val overheadSeconds: Double, val files: List<Path>)

/** An era: from [start] on, a new [exposureId] with what changed ([kinds]). */
data class Era(val start: Instant, val exposureId: String, val kinds: List<String>)

/** A recorded settings change: the settings that differ, `name` to `old → new`. */
data class SettingsChange(val at: Instant, val changes: Map<String, String>)

/** The sample store summed up: [anchor] is the start of the current era, or of the first sample; null while the store is empty. */
data class ExportSummary(
    val anchor: Instant?,
    val storedNights: Map<LocalDate, StoredNight>,
    val eras: List<Era>,
    val changes: List<SettingsChange>,
)

/** A log file behind a stored sample (it may have gone since). */
data class SampleRecord(val path: Path, val night: LocalDate)

object SampleLoader {
    fun read(configFolder: Path, summary: ExportSummary): List<SampleRecord> =
        summary.storedNights.values.flatMap { n -> n.files.map { SampleRecord(it, n.date) } }
}

/** What is to be recorded at an era. */
class EraKinds(private val kinds: List<String>) {
    fun getKinds(): List<String> = kinds
}

/** The analysis settings at one moment, as recorded in the store. */
data class StoredSettings(val timestamp: Instant, val values: Map<String, String>) {
    companion object {
        fun create(timestamp: Instant, settings: AnalysisSettings, detectParams: String): StoredSettings =
            StoredSettings(timestamp, if (detectParams.isEmpty()) settings.table else settings.table + ("zone" to detectParams))
    }
}

object SummaryBuilder {
    fun build(folder: Path, systemId: String): ExportSummary = SummaryBuilderInstance.build(folder, systemId)

    object SummaryBuilderInstance {
        /** The summary of the store in [folder], for the system [systemId] (lines of no system count for all). */
        fun build(folder: Path, systemId: String?): ExportSummary {
            val lines = SampleStore.read(SampleStore.file(folder)).filter { it.systemId == null || it.systemId == systemId }
            val nights = LinkedHashMap<LocalDate, StoredNight>()
            val eras = mutableListOf<Era>()
            val changes = mutableListOf<SettingsChange>()
            for (l in lines) {
                val at = Instant.parse(l.at)
                when (l.kind) {
                    "sample" -> LocalDate.parse(l.night).let { nights[it] = StoredNight(it, l.exposureSeconds, l.overheadSeconds, l.files.map(Path::of)) }
                    // An era instant is noon of its night in the rig's zone, which is that date in UTC too.
                    "discard" -> nights.remove(LocalDate.ofInstant(at, ZoneOffset.UTC))
                    "era" -> eras += Era(at, l.exposureId.orEmpty(), l.kinds)
                    "settings" -> changes += SettingsChange(at, l.changes)
                }
            }
            val anchor = eras.maxOfOrNull { it.start }
                ?: nights.keys.minOrNull()?.atTime(12, 0)?.toInstant(ZoneOffset.UTC)
            return ExportSummary(anchor, nights.toSortedMap(), eras, changes)
        }

        /** Exposure hours of each stored night (of [summary], or of the store when null). */
        fun build(folder: Path, summary: ExportSummary?): Map<LocalDate, Double> =
            (summary ?: build(folder, null as String?)).storedNights.mapValues { it.value.exposureSeconds / 3600 }
    }
}

/** Writes to the sample store of a config folder. */
object ExportWriter {
    /** Records the settings that changed from [previous] to [settings]. */
    fun write(path: Path, settings: StoredSettings, previous: StoredSettings, startedAt: Instant) {
        val changed = (settings.values.keys + previous.values.keys)
            .filter { settings.values[it] != previous.values[it] }
            .associateWith { "${previous.values[it] ?: "—"} → ${settings.values[it] ?: "—"}" }
        SampleStore.append(SampleStore.file(path), StoreLine("settings", startedAt.toString(), changes = changed))
    }

    /** Starts an era at [at] when [exposureId] is given, else discards the samples of that night. */
    fun write(path: Path, at: Instant, exposureId: String? = null, kinds: List<String>? = null) {
        val line = if (exposureId == null) StoreLine("discard", at.toString())
        else StoreLine("era", at.toString(), exposureId = exposureId, kinds = kinds.orEmpty())
        SampleStore.append(SampleStore.file(path), line)
    }

    /** Files the lines recorded under the system [from] under [to]. */
    fun refile(path: Path, from: String, to: String) {
        val file = SampleStore.file(path)
        val lines = SampleStore.read(file)
        if (lines.any { it.systemId == from }) SampleStore.rewrite(file, lines.map { if (it.systemId == from) it.copy(systemId = to) else it })
    }

    /** Records one night's sample. */
    internal fun writeSample(file: Path, systemId: String?, night: NightReport) = SampleStore.append(
        file,
        StoreLine("sample", Instant.now().toString(), systemId, night.date.toString(), night.exposureSeconds, night.totalOverhead, files = night.files.map { it.toString() }),
    )
}

/** Records an applied settings change; the rebuilt summary, or null when there is nothing to show. */
fun exportSettings(configFolder: File, new: StoredSettings, old: StoredSettings, now: Instant, hadSummary: Boolean, systemId: String?): ExportSummary? {
    val folder = configFolder.toPath()
    ExportWriter.write(folder, new, old, now)
    return SummaryBuilder.SummaryBuilderInstance.build(folder, systemId).takeIf { hadSummary || it.anchor != null }
}
