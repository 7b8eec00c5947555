package com.taldarix.nightfront.targets

import com.taldarix.nightfront.stacking.ErrorLogFiles
import kotlinx.coroutines.CoroutineScope

/**
 * Whether any error log file exists; the scope is not used.
 */
internal class ReportSendCheckLambda : suspend (CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: CoroutineScope) = ErrorLogFiles.existingFiles().isNotEmpty()
}
