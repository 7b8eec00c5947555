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
import com.taldarix.nightfront.processing.StagedFrameMover.StackInput
import com.taldarix.nightfront.remote.RemoteServer
import com.taldarix.nightfront.stacking.StackingCoordinator.StackStep
import java.nio.file.Path
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

/** Runs the stacking group loop inside withContext and returns its step. The
 *  Ref fields are cells shared with the enclosing run: the loop writes them and
 *  the run reads them afterwards. */
internal class StackingRunner(
    private val job: StackJob,
    private val runsRoot: Path,
    private val target: StackTarget?,
    private val stacking: StackingCoordinator,
    private val buildInput: (List<LightFrame>) -> StackInput,
    private val log: StackLog,
    private val headless: Boolean,
    private val outputDir: Path,
    private val frames: List<LightFrame>,
    private val nightOfPath: (Path) -> String?,
    private val settings: StackingSettings,
    private val resampleFactorOf: (LightFrame) -> Int,
    private val pinnedResamples: Map<Path, Int>,
    private val profile: CalibrationProfile,
    private val nightOf: (LightFrame) -> String?,
    private val units: Set<StackUnit>,
    private val masters: Map<StackUnit, StackedMaster>,
    private val frameIds: HashSet<Long>,
    private val lights: StackedReconciliation.LiveLights,
    private val listener: StackRunRegistry.Answer?,
    private val label: Ref.ObjectRef<String?>,
    private val fingerprintOf: (StackUnit) -> StackFingerprint,
    private val stagedFrames: Ref.ObjectRef<List<LightFrame>>,
    private val masterFolders: Ref.ObjectRef<Map<String, String>>,
    private val progress: Ref.ObjectRef<StackProgress?>,
    private val finalPath: Ref.ObjectRef<Path?>,
    private val server: RemoteServer,
    private val isManual: Boolean,
    private val groups: List<GroupOverrides.Entry>,
    private val threshold: Double?,
    private val maxFrames: Int,
    private val fingerprinters: ConcurrentHashMap<String, (StackUnit) -> StackFingerprint>,
    private val orderedIds: LinkedHashSet<Long>,
    private val previous: MutableList<StackedMaster>
) {
    // The Ref cells and the mutable collections (frameIds, orderedIds, fingerprinters) are passed
    // as the same objects. Writes made inside the loop are visible to the caller once this
    // returns.
    suspend fun runSuspended(): StackStep {
        // The arguments are positional, and several share a type: runsRoot and outputDir,
        // headless and isManual, masters and previous. Swapping two of them would still
        // compile, so this order must track StackRunLambda's constructor. Passing the withContext
        // scope as this ties any coroutines started in StackRunLambda.invoke to it, and withContext waits for
        // them before returning. Exceptions from the loop, including cancellation, propagate to
        // the caller.
        return withContext(kotlinx.coroutines.Dispatchers.IO) { StackRunLambda(job, runsRoot, target, stacking, buildInput, log, headless, outputDir, frames, nightOfPath, settings, resampleFactorOf, pinnedResamples, profile, nightOf, units, masters, frameIds, lights, listener, label, fingerprintOf, stagedFrames, masterFolders, progress, finalPath, server, isManual, groups, threshold, maxFrames, fingerprinters, orderedIds, previous).invoke(this) }
    }

}
