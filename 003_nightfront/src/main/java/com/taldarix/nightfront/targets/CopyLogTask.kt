/*
 * Reads the error log on the IO dispatcher, copies it to the system clipboard and reports the
 * outcome through two Compose states. The scope argument is not used.
 */
package com.taldarix.nightfront.targets

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.stacking.ErrorLogFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

internal class CopyLogTask(private val coordinates: List<Pair<Double, Double>>, private val names: List<String>, private val textState: MutableState<String>, private val countState: MutableState<Int>) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val log = withContext(Dispatchers.IO) {
            runCatching {
                // If fetching the key throws or yields null, the key is null and the read still
                // goes ahead. Otherwise the key is trimmed of surrounding whitespace.
                val key = runCatching { AppMessages.preferences().astrometryNet()?.apiKey() }.getOrNull()?.trim()
                ErrorLogFiles.readLogText(ErrorLogFiles.buildPlan(coordinates, names, key))
            }.getOrNull()
        }
        val text = if (log == null) "The error log could not be read."
        else {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(log), null)
            "Copied, scrubbed, to the clipboard. Nothing was sent."
        }
        textState.value = text
        // Advances on every run, whether the read succeeded or not, so an unchanged message still
        // changes state.
        countState.value += 1
    }
}
