/*
 * Asks ErrorLogFiles to open an error log's location on the IO dispatcher and passes any error
 * text it returns to a Compose state.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.stacking.ErrorLogFiles
import java.nio.file.Path
import kotlinx.coroutines.withContext

internal suspend fun openErrorLogLocation(
    path: Path,
    output: MutableState<String>,
) {
    val error = withContext(kotlinx.coroutines.Dispatchers.IO) {
        ErrorLogFiles.openFileLocation(path)
    }
    // A null result means no error, so output keeps its previous value.
    if (error != null) {
        output.value = error
    }
}
