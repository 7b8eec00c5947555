/*
 * Models the stages of a sub-records run: idle, loading, failed with a message, or loaded with the
 * raw records, atoms, per-project series, a chosen atom and the batch result. AppSettings reads
 * the projects and output roots from the app's settings and gives null for a root that is not set.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.processing.AdaptiveForecaster
import com.taldarix.nightfront.processing.Processing
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

/** State of the Processing sub-records run. */
sealed interface ForecastSource {
    object Idle : ForecastSource
    object Loading : ForecastSource
    data class Failed(val message: String) : ForecastSource
    /**
     * As ForecastLoader.run builds it, chosen is the first atom of the sweep, or null when the
     * sweep yields none.
     */
    data class Loaded(
        val raw: List<Processing.SubRecord>,
        val atoms: List<AdaptiveForecaster.Atom>,
        val projects: List<Project>,
        val chosen: AdaptiveForecaster.Atom?,
        val result: Processing.ProcessingBatch.Result,
    ) : ForecastSource

    data class Project(val key: Processing.ProjectKey, val label: String, val series: Map<String, Double>)
}

/** What the view model keeps for one [ForecastSource.Loaded]. */
class FileMover(val state: ForecastSource.Loaded, val scope: CoroutineScope)

/** The app's path settings the Processing run reads. */
object AppSettings {
    const val PROJECTS_ROOT = "paths.projectsRoot"
    const val OUTPUT_ROOT = "paths.outputRoot"

    /**
     * An absent setting gives null; a present one becomes a Path as written, without being
     * resolved.
     */
    fun projectsRoot(): Path? = AppMessages.setting(PROJECTS_ROOT)?.let { Path.of(it) }

    fun outputRoot(): Path? = AppMessages.setting(OUTPUT_ROOT)?.let { Path.of(it) }
}
