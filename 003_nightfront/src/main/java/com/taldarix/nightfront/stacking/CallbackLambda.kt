/*
 * Binds a callback to fixed settings and a reporter; invokeAsync runs it on the caller's coroutine
 * and ignores the scope, so its exceptions reach the caller unchanged.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.ninalog.AnalysisResult
import com.taldarix.nightfront.ninalog.ProgressReporter
import kotlinx.coroutines.CoroutineScope

internal class CallbackLambda(
    private val callback: (AnalysisSettings, ProgressReporter) -> AnalysisResult,
    private val state: AnalysisSettings,
    private val reporter: ProgressReporter,
) {

    suspend fun invokeAsync(scope: CoroutineScope): AnalysisResult = callback(state, reporter)
}
