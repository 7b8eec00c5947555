package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.ninalog.ReportResult
import com.taldarix.nightfront.ninalog.ProcessRunner
import com.taldarix.nightfront.ninalog.ReportSettings
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * Re-runs the report with the profile and filters of the loaded session; the wanted dates come
 * from that session too, falling back to the current settings' dates.
 */
internal class ReloadLambda(
    private val viewModel: AnalysisViewModel,
    private val reportSettings: ReportSettings,
) {

    suspend fun invokeAsync(scope: CoroutineScope):
            Pair<ReportResult, Map<LocalDate, Double>> {
        // Only a Loaded snapshot supplies a config, so any other state leaves profile and filters
        // null.
        val config = (viewModel.host.currentState() as? AnalysisState.Snapshot.Loaded)?.config
        val bundle = config?.let(AnalysisSettings::bundleFor)

        // Profile and filters are replaced even when null, while dates fall back to the current
        // settings' dates.
        val settings = reportSettings.copy(
            profile = bundle?.profile,
            filters = bundle?.filters,
            dates = (config?.let(AnalysisSettings::datesFor) ?: reportSettings.dates),
        )

        val report = ProcessRunner.run(settings)
        // Daily totals are read from the settings' folder and matched against the report's
        // summary.
        return report to viewModel.dailyTotals(settings.folder, report.summary)
    }
}
