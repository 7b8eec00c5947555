/*
 * Runs one export step and returns its outcome as a Result instead of throwing. The view model's
 * finish hook fires first, then the file is written. When a summary is wanted, it is built from
 * the same path and paired with the view model's daily totals; otherwise the success value is
 * null.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.ninalog.ExportSummary
import com.taldarix.nightfront.ninalog.ExportWriter
import com.taldarix.nightfront.ninalog.StoredSettings
import com.taldarix.nightfront.ninalog.SummaryBuilder
import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** Writes the export and, when asked, builds its summary together with the daily totals. */
internal class ExportLambda(
    private val viewModel: AnalysisViewModel,
    private val file: File,
    private val settings: StoredSettings,
    private val previous: StoredSettings,
    private val startedAt: Instant?,
    private val withSummary: Boolean,
    private val systemKey: String,
) {

    suspend fun invokeAsync(scope: CoroutineScope): Result<Pair<ExportSummary, Map<LocalDate, Double>>?> {
        return runCatching {
            // The hook runs before the write, so it fires even when the write then fails.
            viewModel.onFinished?.invoke()

            ExportWriter.write(
                path = file.toPath(),
                settings = settings,
                previous = previous,
                startedAt = startedAt!!,
            )

            if (withSummary) {
                val summary = SummaryBuilder.build(
                    folder = file.toPath(),
                    systemId = systemKey,
                )

                summary to viewModel.dailyTotals(file.toPath(), summary)
            } else {
                null
            }
        }
    }
}
