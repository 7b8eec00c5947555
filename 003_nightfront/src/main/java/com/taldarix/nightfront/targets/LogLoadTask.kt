/*
 * Loads the error log text on the IO dispatcher into a Compose state and counts each attempt.
 */
package com.taldarix.nightfront.targets

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.stacking.ErrorLogFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LogLoadTask(private val textState: MutableState<String>, private val countState: MutableState<Int>) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val text = withContext(Dispatchers.IO) { ErrorLogFiles.readLogText() }
        // A null read leaves the previous text in place, though the counter below still advances.
        if (text != null) textState.value = text
        countState.value += 1
    }
}
