/*
 * Runs one stacking pass and turns its result into log entries, status notes or a send to a remote
 * host, then closes and saves the run. The coordinator does the work in stackTarget, called
 * through StackExecutor.execute, which returns either a Stacked step handled here or an Ingest
 * step that may be forwarded remotely. Ref holders such as notice, sentToServer and the
 * staged-frame and progress holders carry state between the caller, the coordinator and this
 * function. The finally blocks call closeRun, saveResults and endStacking in that order.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.CalibrationProfile
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.StackFingerprint
import com.taldarix.nightfront.processing.GroupOverrides
import com.taldarix.nightfront.processing.StackProgress
import com.taldarix.nightfront.processing.StackRunRegistry
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.StackedReconciliation
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.StagedFrameMover
import com.taldarix.nightfront.remote.RemoteServer
import com.taldarix.nightfront.remote.RemoteStacker
import com.taldarix.nightfront.stacking.StackingCoordinator.StackStep
import java.nio.file.Path
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Most parameters pass straight through to stackTarget, saveResults or sendToRemote; the Ref
 * arguments are holders that are filled during the pass and read here or later by saveResults.
 */
internal suspend fun CoroutineScope.invokeStacking(
        target: StackTarget?,
        job: StackJob,
        coordinator: StackingCoordinator,
        log: StackLog,
        frameIds: LinkedHashSet<Long>,
        masters: MutableList<StackedMaster>,
        notice: Ref.ObjectRef<String?>,
        isCancelled: () -> Boolean,
        runsRoot: Path,
        paths: List<Path>,
        destination: Path,
        isManual: Boolean,
        sentToServer: Ref.BooleanRef,
        buildInput: (List<LightFrame>) -> StagedFrameMover.StackInput,
        headless: Boolean,
        outputDir: Path,
        frames: List<LightFrame>,
        nightOfPath: (Path) -> String?,
        settings: StackingSettings,
        resampleFactorOf: (LightFrame) -> Int,
        pinnedResamples: Map<Path, Int>,
        calibration: CalibrationProfile,
        frameKey: (LightFrame) -> String?,
        units: Set<StackUnit>,
        stackedByUnit: MutableMap<StackUnit, StackedMaster>,
        staleIds: HashSet<Long>,
        lights: StackedReconciliation.LiveLights,
        listener: StackRunRegistry.Answer?,
        fingerprintOf: (StackUnit) -> StackFingerprint,
        stagedFrames: Ref.ObjectRef<List<LightFrame>>,
        masterFolders: Ref.ObjectRef<Map<String, String>>,
        progress: Ref.ObjectRef<StackProgress?>,
        tempPath: Ref.ObjectRef<Path?>,
        server: RemoteServer,
        groups: List<GroupOverrides.Entry>,
        threshold: Double?,
        attempts: Int,
        fingerprintCache: ConcurrentHashMap<String, (StackUnit) -> StackFingerprint>,
        sourceDir: Path?
) {
    try {
        // Remote candidates are only looked up when no explicit target was chosen.
        val remote = if (target == null)
            // Candidates come from the job's remote address with the batch name and key; with an
            // explicit target, null is passed to execute instead.
            RemoteStacker.candidates(job.setup().remote().address(), job.batch().name(), job.batch().key())
        else null
        // The label falls back to the batch name when stackLabel() returns null. stackTarget
        // receives the shared holders, so notice, stagedFrames, masterFolders, progress and
        // tempPath are read only after this call.
        val step: StackStep = StackExecutor.execute(coordinator.stackLabel() ?: job.batch().name(), remote, coordinator) {
            coordinator.stackTarget(
                    job, runsRoot, target, buildInput, log, headless, outputDir, frames, nightOfPath,
                    settings, resampleFactorOf, pinnedResamples, calibration, frameKey, units, stackedByUnit, staleIds,
                    lights, listener, notice, fingerprintOf, stagedFrames, masterFolders, progress, tempPath,
                    server, isManual, groups, threshold, attempts, fingerprintCache, frameIds, masters
            )
        }
        when (step) {
            is StackStep.Stacked -> {
                log.setSummary(step.summary())
                // isLive is passed as the predicate, true for a master that
                // StackedReconciliation.isStale does not flag against the current lights.
                coordinator.recordMasters(
                        job, frameIds, masters
                ) { master: StackedMaster -> isLive(lights, master) }
                val saved = notice.element
                if (saved != null) {
                    // listOfNotNull drops a null statusNote, so an existing note "A" plus notice
                    // "B" gives "A; B", while no earlier note gives just "B".
                    coordinator.statusNote = listOfNotNull(coordinator.statusNote, saved).joinToString("; ")
                }
            }
            is StackStep.Ingest -> {
                // Both the coordinator's flag and the caller's isCancelled callback are checked,
                // and either one stops the send.
                if (coordinator.cancelRequested || isCancelled()) {
                    val cancelledMessage = "Stacking ${job.batch().name()} was cancelled before it was sent to ${target!!.name()}; nothing was stacked."
                    log.addLine(cancelledMessage)
                    log.setSummary(cancelledMessage)
                    log.setCancelled(true)
                    val cancelledNotice = step.notice()
                    if (cancelledNotice != null) {
                        coordinator.statusNote = listOfNotNull(coordinator.statusNote, cancelledNotice).joinToString("; ")
                    }
                } else if (coordinator.blockedReason() != null) {
                    // The message ends with "; nothing was stacked.", and the log is marked
                    // skipped rather than cancelled.
                    val blockedMessage = coordinator.describeBlocked(job.batch().name(), coordinator.blockedReason()!!) + "; nothing was stacked."
                    log.addLine(blockedMessage)
                    log.setSummary(blockedMessage)
                    log.setSkipped(true)
                    val blockedNotice = step.notice()
                    if (blockedNotice != null) {
                        coordinator.statusNote = listOfNotNull(coordinator.statusNote, blockedNotice).joinToString("; ")
                    }
                } else {
                    // Set before sendToRemote, so the failure handler below reports a failed send
                    // as the remote host's.
                    sentToServer.element = true
                    coordinator.sendToRemote(job, target!!, step, runsRoot, paths, destination, isManual, log)
                }
            }
        }
    } catch (e: CancellationException) {
        // kotlinx.coroutines uses this same exception type for cancellation, so rethrowing it
        // keeps a cancelled coroutine from being reported as a failed stack.
        throw e
    } catch (e: Throwable) {
        // An exception with no message is named by its class, for example "The stack failed:
        // IOException".
        val detail = e.message ?: e::class.simpleName
        val failed = "The stack failed: $detail"
        // sentToServer only becomes true just before sendToRemote, so earlier failures go to
        // reportFailure with the local log.
        if (sentToServer.element) {
            coordinator.reportRemoteFailure(failed)
        } else {
            coordinator.reportFailure(log, failed)
        }
    } finally {
        coordinator.currentStage = null
        // The stage is cleared and the run closed before saving, so saveResults receives the
        // closed run.
        val run = coordinator.closeRun(job, isManual)
        try {
            // NonCancellable lets the save finish even while this coroutine is being cancelled,
            // and the save runs on the IO dispatcher.
            withContext(kotlinx.coroutines.NonCancellable + kotlinx.coroutines.Dispatchers.IO) {
                coordinator.saveResults(
                        progress, outputDir, stagedFrames, masterFolders, run, log,
                        job, settings, calibration, sourceDir, tempPath
                )
            }
        } finally {
            // Called last, after the results are saved or failed to save.
            coordinator.endStacking()
        }
    }
}

/**
 * Inverse of StackedReconciliation.isStale for the given lights, used as the filter handed to
 * recordMasters.
 */
private fun isLive(lights: StackedReconciliation.LiveLights, master: StackedMaster): Boolean =
        !StackedReconciliation.isStale(master, lights)
