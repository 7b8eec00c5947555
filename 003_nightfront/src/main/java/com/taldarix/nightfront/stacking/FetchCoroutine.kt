/*
 * Loads forecast data for the given project entries on the IO dispatcher and hands the outcome to
 * the view model as its run state. Each entry is paired with its processing index for the loader.
 * Success and failure are both captured, then published only if the generation is unchanged. A
 * failure is turned into ForecastSource.Failed with a readable message.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.ProcessingConfig
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectEntry
import com.taldarix.nightfront.processing.SubRecordIndex
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The read's outcome is dropped once the view model's generation has changed. */
internal class FetchCoroutine(
    private val generation: Int,
    private val viewModel: AnalysisViewModel,
    private val files: List<ProjectEntry>,
    private val group: ProcessingConfig.Group,
    private val batchSize: Int,
    private val path: Path,
    private val indexes: Map<ProjectEntry, ProcessingIndex>,
) {
    suspend fun invokeAsync(scope: CoroutineScope) {
        val result = runCatching {
                withContext(Dispatchers.IO) {
                    ForecastLoader.run(
                        files = files,
                        group = group,
                        batchSize = batchSize,
                        path = path,
                    ) { it.pairWithIndex(indexes) }
                }
        }

        if (generation != viewModel.generation) {
            return
        }

        viewModel.setRunState(
            result.getOrElse {
                // The message falls back to the exception's class name, then to a fixed text,
                // because simpleName is null for anonymous classes.
                val message = it.message
                    ?: it::class.simpleName
                    ?: "the read failed"

                ForecastSource.Failed(message)
            },
        )
    }

    /**
     * getValue throws NoSuchElementException when an entry has no index in the map.
     */
    private fun ProjectEntry.pairWithIndex(map: Map<ProjectEntry, ProcessingIndex>) =
        SubRecordIndex.pairFor(this, map.getValue(this))
}
