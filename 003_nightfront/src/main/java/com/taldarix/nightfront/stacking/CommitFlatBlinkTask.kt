/*
 * Runs the commit computation for one flat blink off the caller's context, then folds its outcome
 * back into the coordinator's shared draft. The draft is read again after the suspending call, so
 * a draft that was cleared or re-keyed meanwhile is left untouched. Writes to the draft happen in
 * a fixed order: the committed session is applied before the draft key changes.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.BatchResult
import com.taldarix.nightfront.processing.BlinkCommit.CommitOutcome
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.calibration.CalibrationResult
import com.taldarix.nightfront.stacking.StackingCoordinator.CommitContext
import com.taldarix.nightfront.stacking.StackingCoordinator.CommitDraft
import com.taldarix.nightfront.stacking.StackingCoordinator.CommitState
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Works out the commit on the context from [Dispatchers.IO], then, if the coordinator's draft is still
// committing the same blink, applies a successful commit or records the failure. Any other
// error is reported and the draft goes back to the snapshot; a cancellation clears the draft.
internal class CommitFlatBlinkTask(
    private val snapshot: CommitState.Snapshot,
    private val calibrated: Map<Path, CalibrationResult>,
    private val coordinator: StackingCoordinator,
    private val context: CommitContext,
    private val draft: CommitDraft,
    private val stage: (List<LightFrame>) -> BatchResult,
) {

    suspend fun run() {
        // Keeps the snapshot's master but uses the freshly calibrated map as members; this key is
        // written after a successful commit, the snapshot after an ordinary error.
        val committing = CommitState.Snapshot(master = snapshot.master, members = calibrated)
        try {
            val outcome = withContext(Dispatchers.IO) {
                commitBlink(context, calibrated, draft, stage)
            }
            // When no draft exists any more, the outcome is dropped and a successful session is
            // not applied.
            val current = coordinator.currentDraft() ?: return
            if (current.key != CommitState.BlinkKey(snapshot.master)) return   // no longer committing this blink
            val next =
                when (outcome) {
                    is CommitOutcome.CommitSuccess -> {
                        // Applied before updateDraft, so the session is already in place when the
                        // draft moves to the committing key.
                        coordinator.applyCommitted(outcome.session)
                        current.copy(key = committing)
                    }
                    is CommitOutcome.CommitFailure ->
                        current.copy(
                            key = CommitState.FailedCommit(snapshot.master, outcome, calibrated),
                        )
                }
            coordinator.updateDraft(next)
        } catch (e: Exception) {
            if (e is CancellationException) {
                // The draft is cleared and the exception rethrown so the cancellation still
                // reaches the coroutine's caller.
                coordinator.updateDraft(null)
                throw e
            }
            val detail = e.message ?: e::class.simpleName
            // Errors thrown by applyCommitted or updateDraft in the try block are also reported
            // here.
            coordinator.reportError("Could not work out what committing this flat blink would move:" + detail)
            val current = coordinator.currentDraft()
            // The same key check as after the commit: a draft that moved on is not overwritten by
            // the error path.
            if (current != null && current.key == CommitState.BlinkKey(snapshot.master)) {
                coordinator.updateDraft(current.copy(key = snapshot))
            }
        }
    }

}
