/*
 * Saves an analysis report as an error log; runCatching returns any thrown exception as a failed
 * Result.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.ninalog.AnalysisResult
import com.taldarix.nightfront.stacking.ErrorLogFiles
import java.nio.file.Path

internal suspend fun writeReport(result: AnalysisResult): Result<Path> =
    runCatching { ErrorLogFiles.writeErrorLog(result.reportText()) }
