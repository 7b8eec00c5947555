/*
 * Holds the window's persisted session state and serves it to the analysis view model through
 * AnalysisState. The config path and the settings table are read from AppMessages settings at
 * construction and written back on each change, so both survive a restart. table() parses the
 * settings text on every call, and key(), settings() and blocks() are derived from it. The
 * Projects tree is rescanned each time coordinator() is called, while its nodes read the shared
 * unchecked list live, so ticks made in the tree take effect without a rescan.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.ninalog.AnalysisMode
import com.taldarix.nightfront.ninalog.ExportWriter
import com.taldarix.nightfront.ninalog.SampleStore
import com.taldarix.nightfront.processing.Processing
import com.taldarix.nightfront.stacking.AnalysisState
import com.taldarix.nightfront.stacking.AnalysisViewModel
import com.taldarix.nightfront.stacking.AppSettings
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * The window's state: the open session config (remembered as the `config.path` setting), the rig's
 * settings table and the analysis view model that works on them.
 */
class AppState(scope: CoroutineScope) : AnalysisState {
    /**
     * Starts from the saved path, or null when none is saved; the setter is private so that
     * openConfig, which also persists the path, is the only way to change it.
     */
    var configFile by mutableStateOf(AppMessages.setting(CONFIG_PATH)?.let(::File))
        private set

    val configName: String? get() = configFile?.nameWithoutExtension

    /** The rig's settings, `name = value` a line (`rig`, `zone`, `filters`, `latitude`, `longitude`, `site`, …). */
    var settingsTable by mutableStateOf(AppMessages.setting(SETTINGS_TABLE).orEmpty())
        private set

    /** Ids of the Projects-tree folders left out of the Processing run. */
    private val unchecked = mutableStateListOf<String>()

    val analysis = AnalysisViewModel(this, scope)

    fun openConfig(file: File) {
        AppMessages.putSetting(CONFIG_PATH, file.absolutePath)
        configFile = file.absoluteFile
    }

    fun putSettingsTable(text: String) {
        // The key is taken before and after storing the text so that a newly named rig can be
        // detected. Example: with config m31.json and no rig line, before is "m31"; once "rig =
        // Edge" is added the key becomes "Edge", so refile is called on the config's folder from
        // m31 to Edge, and Edge inherits m31's output path.
        val before = key()
        AppMessages.putSetting(SETTINGS_TABLE, text)
        settingsTable = text
        // The nights and the PHD2 folder filed under the config's name before the table named a rig are the rig's.
        val rig = key()
        // Runs only when the old key came from the config name (no rig line, or a rig equal to it)
        // and a different rig is now named; removing the rig line or renaming one rig to another
        // does nothing here.
        if (before != null && before == configName && rig != null && rig != before) {
            folder()?.let { ExportWriter.refile(it.toPath(), before, rig) }
            val folders = AppMessages.store().outputPaths
            // An output path already stored for the rig is kept, not overwritten.
            if (rig !in folders) folders[before]?.let { AppMessages.put(rig, it) }
        }
    }

    fun setChecked(node: AnalysisState.Node, checked: Boolean) {
        // Only unticked ids are stored; the membership check keeps one entry per id, and a later
        // tick removes it.
        if (checked) unchecked.remove(node.key().id) else if (node.key().id !in unchecked) unchecked.add(node.key().id)
    }

    /**
     * Each line splits at its first '=' only, so "site = a=b" gives site → "a=b"; lines without
     * '=' or with a blank key are dropped, and on a repeated key the last line wins.
     */
    fun table(): Map<String, String> = settingsTable.lines().mapNotNull { line ->
        line.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() }
    }.filter { it.first.isNotEmpty() }.toMap()

    /**
     * A rig line names the key; without one the config file's name is used, and with neither it is
     * null.
     */
    override fun key(): String? = table()["rig"] ?: configName

    override fun folder(): File? = configFile?.absoluteFile?.parentFile

    /**
     * Dates are passed only when the analysis selection is a Picked mode; otherwise null.
     */
    override fun settings() = AnalysisState.HostSettings(table(), (analysis.selection as? AnalysisMode.Picked)?.dates)

    /**
     * Each call builds a new tree, which scans the folders in its constructor.
     */
    override fun coordinator(): AnalysisState.Coordinator = ProjectsTree(AppSettings.projectsRoot())

    /**
     * Example: "filters = L, R,,Ha" gives blocks L, R and Ha, each built with the name as both
     * arguments; no filters line gives no blocks.
     */
    override fun blocks(): List<AnalysisState.Block> =
        table()["filters"].orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).map { AnalysisState.Block(it, it) }

    override fun selectedTarget(): Int = 0

    override fun configName(): String? = configName

    override fun sampleStore(): Path? = folder()?.let { SampleStore.file(it.toPath()) }

    override fun currentState(): AnalysisState.Snapshot =
        if (configFile == null) AnalysisState.Snapshot.Empty else AnalysisState.Snapshot.Loaded(settings())

    override fun analysisViewModel(): AnalysisViewModel = analysis

    override val selectedConfig: File? get() = configFile

    /** The `<root>/<rig>/<project>` folders, read at each call. */
    private inner class ProjectsTree(private val root: Path?) : AnalysisState.Coordinator {
        /**
         * Scanned once per tree: every subfolder of each rig folder under the root is a project; a
         * missing root yields no keys, and scanError reports why.
         */
        private val keys: List<Processing.ProjectKey> = if (root == null || !root.isDirectory()) emptyList() else
            subfolders(root).flatMap { rig -> subfolders(rig).map { Processing.ProjectKey(rig.name, it.name, it) } }

        override fun nodes(): List<AnalysisState.Node> = keys.map { key ->
            object : AnalysisState.Node {
                // Reads the shared list at call time, so a tick changes the selection without a
                // new tree.
                override fun isSelected() = key.id !in unchecked
                override fun key() = key
                override fun label() = key.id
            }
        }

        override fun scanError(): String? = when {
            root == null -> "No Projects root is set."
            !root.isDirectory() -> "The Projects root $root is missing."
            else -> null
        }

        /**
         * Always false, as the scan finishes before the constructor returns.
         */
        override fun scanning(): Boolean = false

        /**
         * Counts each project's FITS files afresh on each call.
         */
        override fun counts(): Map<String, Int> = keys.associate { it.id to Processing.fitsFiles(it.folder).size }

        /**
         * The directory stream is closed by use; sorting by name keeps the tree's order stable
         * between scans.
         */
        private fun subfolders(dir: Path): List<Path> = Files.list(dir).use { s -> s.filter { it.isDirectory() }.toList() }.sortedBy { it.name }
    }

    companion object {
        /** Also read by the Plan page. */
        const val CONFIG_PATH = "config.path"
        const val SETTINGS_TABLE = "analysis.settingsTable"
    }
}
