package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.StackProgress
import com.taldarix.nightfront.processing.StageResult
import com.taldarix.nightfront.remote.ProgressListener

/** Forwards engine messages and warnings to the log; stage results go both to
 *  the log and to the progress record. */
internal class StageProgressForwarder(
    private val log: StackLog,
    private val progress: StackProgress
) : ProgressListener {
    override fun onMessage(message: String) = log.message(message)

    override fun onWarning(message: String) = log.warning(message)

    /**
     * The result is logged before it is recorded, so the log already holds the stage when progress
     * changes.
     */
    override fun onStageDone(name: String, result: StageResult) {
        log.stageDone(name, result)
        progress.record(result)
    }
}
