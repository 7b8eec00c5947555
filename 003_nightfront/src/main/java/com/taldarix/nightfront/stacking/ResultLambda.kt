/*
 * Wraps a no-argument callback; invokeAsync ignores the scope and returns the callback's result
 * directly.
 */
package com.taldarix.nightfront.stacking

import kotlinx.coroutines.CoroutineScope

internal class ResultLambda(
    private val callback: () -> AnalysisViewModel.AnalysisResult,
) {

    suspend fun invokeAsync(scope: CoroutineScope): AnalysisViewModel.AnalysisResult = callback()
}
