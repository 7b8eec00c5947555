package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.MasterResult
import com.taldarix.nightfront.processing.StackRequest
import com.taldarix.nightfront.processing.StageResult

/** Receives an engine's lines and the end of each stage while a stack runs. */
interface ProgressListener {
    fun onMessage(message: String)

    fun onWarning(message: String)

    fun onStageDone(name: String, result: StageResult)
}

/** The masters of one group of a request. */
data class GroupResult(val key: String, val masters: List<MasterResult>)

/** What a stacking server's run ended with. */
sealed interface RemoteRun {
    /** Every group ran; [report] holds their masters in the request's order. */
    data class Finished(val report: Report) : RemoteRun

    /** A stop request ended the run before its last group. */
    data class Stopped(val groupsDone: Int) : RemoteRun

    data class Failed(val reason: String) : RemoteRun

    data class Report(val groups: List<GroupResult>, val summary: String)
}

/** The endpoint that stacks a request's groups. */
interface RemoteServer {
    /**
     * Stacks [request]'s groups in order, telling [listener] of the engine's lines, polling
     * [isStopRequested], and calling [onGroupResult] once per finished group.
     */
    suspend fun stack(
        request: StackRequest,
        listener: ProgressListener,
        isStopRequested: () -> Boolean,
        onGroupResult: (GroupResult) -> Unit,
    ): RemoteRun?
}
