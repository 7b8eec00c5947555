package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.ProcessingExecution

/** Outcome of a processing run. */
internal sealed interface RunState {
    /** The run executed; [execution] holds its result. */
    data class Ran(val execution: ProcessingExecution) : RunState

    /** The run did not start, with the reason why. */
    data class NotStarted(val reason: String) : RunState

    /** The run failed, with the reason and the tail of its log. */
    data class Failed(val reason: String, val logTail: List<String>) : RunState
}
