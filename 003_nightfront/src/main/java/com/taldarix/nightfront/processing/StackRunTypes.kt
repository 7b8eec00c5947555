package com.taldarix.nightfront.processing

import java.nio.file.Path

/** One engine run: the program, its script and arguments, and the folder it runs in. */
data class StackSpec(val executable: Path, val script: Path, val arguments: List<String>, val workingDirectory: Path)

/** One Siril run: siril-cli with a script, in a working folder. */
data class RunSpec(val executable: Path, val script: Path, val workingDirectory: Path)

/** A started engine process. */
interface RunHandle {
    /** Waits for the end of the run and returns its exit code. */
    fun waitFor(): Int

    fun cancel()
}

/** A finished stack file opened for reading. */
data class LiveStack(val path: Path)

/**
 * One group of a stack request: a planned [set] of calibrated lights, the dark and flat frames that
 * calibrate them, and the folder its masters go to ([key] names the group, as the chooser sees it).
 */
data class EngineGroup(val key: String, val set: FrameSet, val darks: List<LightFrame>, val flats: List<LightFrame>, val outputDir: Path)

/** A stack job for an engine: the groups to stack with [settings], into [runDir]; [chooser] picks each group's frame selection. */
data class StackRequest(
    val engine: CalibrationProfile,
    val settings: StackingSettings,
    val groups: List<EngineGroup>,
    val runDir: Path,
    val chooser: GroupChooser? = null,
)

/** A finished [StackRequest]: one master list per group, in the request's order. */
data class StackRun(val request: StackRequest, val results: List<List<MasterResult>>)

/** A group as offered to a [GroupChooser]: its key and the filters whose frame selection may vary. */
data class GroupCandidate(val key: String, val filterState: FrameFilterState)

/** What a [GroupChooser] answers for a group. */
sealed interface GroupChoice {
    /** Stack the group with these frame-selection limits. */
    data class Chosen(val variant: List<FrameSelectionLimit>) : GroupChoice

    /** Stack it with the settings as they are. */
    data object AsIs : GroupChoice
}

/** Picks the frame selection of each group before it is stacked. */
fun interface GroupChooser {
    fun choose(candidate: GroupCandidate): GroupChoice
}

/** The runner of a build without a stacking engine: every run refuses. */
object NoStackRunner : StackRunner {
    private fun refuse(): Nothing = throw UnsupportedOperationException("this build has no stacking engine")

    override fun startRun(spec: StackSpec, onLine: (String) -> Unit, isCancelled: () -> Boolean): RunHandle = refuse()

    override fun runSiril(spec: RunSpec, onLine: (String) -> Unit, isCancelled: () -> Boolean, onError: (String) -> Unit): RunHandle = refuse()

    override fun openStack(path: Path): LiveStack = refuse()
}
