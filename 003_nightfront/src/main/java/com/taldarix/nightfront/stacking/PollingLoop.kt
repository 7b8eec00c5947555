package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.ninalog.ProgressReporter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Polls the reporter's progress every 150 ms while this run is current; when the loop ends, completes the reporter unless that was already done. */
internal class PollingLoop(
    private val viewModel: AnalysisViewModel,
    private val runningStatus: AnalysisStatus.AnalysisRunning,
    private val reporter: ProgressReporter,
    private val completed: Ref.BooleanRef,
) {

    suspend fun invokeAsync(scope: CoroutineScope) {
        try {
            while (scope.isActive) {
                // Progress is pushed only while this run is still the view model's phase, so a
                // superseded loop never overwrites a newer run's progress.
                if (viewModel.phase == runningStatus) {
                    viewModel.setProgress(reporter.progress())
                }

                delay(150L)
            }
        } finally {
            // The finally block also runs on cancellation, so a cancelled loop still completes the
            // reporter unless completed is already set.
            if (!completed.element) {
                reporter.complete()
            }
        }
    }
}
