package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.ninalog.AnalysisResult
import com.taldarix.nightfront.ninalog.OutputTarget
import com.taldarix.nightfront.ninalog.ProgressReporter
import com.taldarix.nightfront.ninalog.SampleRecord
import com.taldarix.nightfront.processing.Processing
import java.io.File
import java.nio.file.Path
import java.time.LocalDate

/** What is open on screen, as the analysis view model sees it: the config, its rig and the Projects tree. */
interface AnalysisState {
    /** The rig (system) key the PHD2 folder and the samples are stored under. */
    fun key(): String?
    /** The folder of the saved config; null while none is open. */
    fun folder(): File?
    fun settings(): HostSettings
    fun coordinator(): Coordinator
    fun blocks(): List<Block>
    fun selectedTarget(): Int
    fun configName(): String?
    fun sampleStore(): Path?
    fun currentState(): Snapshot
    fun analysisViewModel(): AnalysisViewModel
    val selectedConfig: File?

    /** The rig's settings table (`name = value`; `zone` is its time zone) and the picked nights, if any. */
    data class HostSettings(val table: Map<String, String>, val nights: Set<LocalDate>?) {
        val zoneId: String get() = table["zone"].orEmpty()
    }

    sealed interface Snapshot {
        object Empty : Snapshot
        data class Loaded(val config: HostSettings) : Snapshot
    }

    /** A filter of the rig, by which the sub records are summed. */
    data class Block(val api: String, val label: String)

    /** The Projects tree: rig/project folders under the Projects root, checked or not, with their FITS counts by key id. */
    interface Coordinator {
        fun nodes(): List<Node>
        fun scanError(): String?
        fun scanning(): Boolean
        fun counts(): Map<String, Int>
    }

    interface Node {
        fun isSelected(): Boolean
        fun key(): Processing.ProjectKey
        fun label(): String
    }
}

/** Phase of the log analysis. */
sealed interface AnalysisStatus {
    object Idle : AnalysisStatus
    class AnalysisRunning(val reporter: ProgressReporter) : AnalysisStatus
    data class Done(val result: AnalysisResult) : AnalysisStatus
    data class Notice(val note: String) : AnalysisStatus
    data class Failed(val message: String) : AnalysisStatus
    object Cancelled : AnalysisStatus
}

/** The input of [com.taldarix.nightfront.ninalog.LogAnalyzer.analyze]. */
data class AnalysisSettings(
    val logFiles: List<Path>,
    val planFiles: List<Path> = emptyList(),
    val samples: List<SampleRecord> = emptyList(),
    val table: Map<String, String> = emptyMap(),
    val outputTarget: OutputTarget? = null,
) {
    data class Bundle(val profile: String?, val filters: List<String>?)

    companion object {
        fun from(state: AnalysisState): AnalysisSettings = AnalysisSettings(emptyList(), table = state.settings().table)

        /** What places nights in time: the rig's zone. */
        fun zoneFor(state: AnalysisState): String = state.settings().zoneId

        fun bundleFor(config: AnalysisState.HostSettings): Bundle =
            Bundle(config.table["profile"], config.table["filters"]?.split(',')?.map(String::trim)?.filter(String::isNotEmpty))

        fun datesFor(config: AnalysisState.HostSettings): Set<LocalDate>? = config.nights
    }
}

object AnalysisSettingsFactory {
    fun build(host: AnalysisState, logFiles: List<Path>, planFiles: List<Path>, samples: List<SampleRecord>): AnalysisSettings =
        AnalysisSettings.from(host).copy(logFiles = logFiles, planFiles = planFiles, samples = samples)

    fun forHost(host: AnalysisState): String? = host.key()

    fun systemId(host: AnalysisState): String? = host.key()

    fun config(host: AnalysisState): Path? = host.selectedConfig?.toPath()
}

/** Loads a pane of the Analysis page for [AnalysisState]. */
fun interface PaneLoader {
    suspend fun load(state: AnalysisState)
}
