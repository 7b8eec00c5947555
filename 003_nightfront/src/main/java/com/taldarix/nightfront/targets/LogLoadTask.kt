package com.taldarix.nightfront.targets

import androidx.compose.d.at
import com.taldarix.nightfront.stacking.ErrorLogFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.aa
import kotlinx.coroutines.withContext

internal class LogLoadTask(private val textState: at<String>, private val countState: at<Int>) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val text = withContext(aa.d()) { ErrorLogFiles.readLogText() }
        // A null read leaves the text state unchanged, but the count below is still incremented.
        if (text != null) writeTextState(textState, text)
        val count = readIntState(countState)
        writeIntState(countState, count + 1)
    }
}
