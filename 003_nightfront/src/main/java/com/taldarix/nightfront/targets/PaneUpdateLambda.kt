/*
 * Wraps a loader call as a suspend lambda taking a coroutine scope; invoking it loads the given
 * analysis state and ignores the scope.
 */
package com.taldarix.nightfront.targets

import com.taldarix.nightfront.stacking.AnalysisState
import com.taldarix.nightfront.stacking.PaneLoader
import kotlinx.coroutines.CoroutineScope

internal class PaneUpdateLambda(private val loader: PaneLoader, private val state: AnalysisState) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        loader.load(state)
    }
}
