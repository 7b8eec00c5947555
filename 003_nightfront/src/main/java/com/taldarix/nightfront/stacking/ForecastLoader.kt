package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.AdaptiveForecaster
import com.taldarix.nightfront.processing.Processing
import com.taldarix.nightfront.processing.ProcessingConfig
import com.taldarix.nightfront.processing.ProjectEntry
import java.nio.file.Path

/** Reads the sub records of the projects of the rigs' processing indexes. */
object ForecastLoader {
    /**
     * Reads the subs of [files] (each named by [pair]) in batches of [batchSize], sums them by
     * [group]'s blocks and writes them to `sub-records.csv` under [path]; throws when none is found.
     */
    fun run(
        files: List<ProjectEntry>,
        group: ProcessingConfig.Group,
        batchSize: Int,
        path: Path,
        pair: (ProjectEntry) -> Processing.ProjectKey,
    ): ForecastSource {
        val batch = Processing.ProcessingBatch(group.entries)
        val keys = files.map(pair)
        val parts = keys.chunked(batchSize.coerceAtLeast(1)).map { batch.run(it, null, it.size) }
        val result = Processing.ProcessingBatch.Result(parts.flatMap { it.projects }, parts.flatMap { it.raw }, keys.size)
        check(result.projects.isNotEmpty()) { "The chosen projects hold no sub records." }
        Processing.ProcessingBatch.write(result.raw, path)
        val atoms = AdaptiveForecaster.sweep(result.raw)
        val projects = result.projects.map { ForecastSource.Project(it.key, it.key.id, it.series) }
        return ForecastSource.Loaded(result.raw, atoms, projects, atoms.firstOrNull(), result)
    }
}
