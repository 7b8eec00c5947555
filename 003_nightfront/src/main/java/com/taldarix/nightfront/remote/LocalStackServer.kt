/*
 * Stacks a request on this machine by handing the runner one group at a time on the IO dispatcher
 * and reporting each group as it ends. It checks for a stop before and after each group and
 * returns Stopped with the count of finished groups as soon as one is seen.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.FrameVerdict
import com.taldarix.nightfront.processing.StackRequest
import com.taldarix.nightfront.processing.StackRunner
import com.taldarix.nightfront.processing.StageResult
import com.taldarix.nightfront.processing.VerdictDecision
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The stacking server of this machine: runs each group of a request through [runner], one after another. */
class LocalStackServer(private val runner: StackRunner) : RemoteServer {
    override suspend fun stack(
        request: StackRequest,
        listener: ProgressListener,
        isStopRequested: () -> Boolean,
        onGroupResult: (GroupResult) -> Unit,
    ): RemoteRun = withContext(Dispatchers.IO) {
        val done = ArrayList<GroupResult>()
        for (group in request.groups) {
            if (isStopRequested()) return@withContext RemoteRun.Stopped(done.size)
            listener.onMessage("Stacking ${group.key} on ${request.engine.label}…")
            // The request is copied with only this group, so each runner call yields exactly one
            // result, which single() below relies on.
            val run = runner.runStack(request.copy(groups = listOf(group)), listener::onMessage, isStopRequested, listener::onWarning)
            if (isStopRequested()) return@withContext RemoteRun.Stopped(done.size)
            val masters = run.results.single()
            // Every frame of the group's plan is marked accepted, and these verdicts are reported
            // only when at least one master was made.
            val verdicts = group.set.plan.frames.map { FrameVerdict(it.path.toString(), VerdictDecision.ACCEPTED, it.path.toString()) }
            val ok = masters.any { it.masterMade }
            listener.onStageDone(group.key, StageResult(group.key, ok, masters.firstNotNullOfOrNull { it.failureReason }, if (ok) verdicts else emptyList()))
            GroupResult(group.key, masters).also { done += it; onGroupResult(it) }
        }
        val all = done.flatMap { it.masters }
        RemoteRun.Finished(RemoteRun.Report(done, "${all.count { it.masterMade }} of ${all.size} master(s) stacked on ${request.engine.label}"))
    }
}
