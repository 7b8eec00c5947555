package com.taldarix.nightfront.ui.components

import androidx.compose.d.at
import com.taldarix.nightfront.stacking.ErrorLogFiles
import java.nio.file.Path
import kotlinx.coroutines.withContext

private suspend fun openErrorLogLocation(
    path: Path,
    output: at<String>,
) {
    val error = withContext(kotlinx.coroutines.aa.d()) {
        ErrorLogFiles.openFileLocation(path)
    }
    // Null means success; any other value is published to output as text.
    if (error != null) {
        publishMessage(output, error)
    }
}
