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

/** A stack job for an engine: the groups to stack with [settings], into [runDir]. */
data class StackRequest(
    val engine: CalibrationProfile,
    val settings: StackingSettings,
    val groups: List<FrameSet>,
    val runDir: Path,
)

/** A started [StackRequest]. */
data class StackRun(val request: StackRequest, val handle: RunHandle)

/** The runner of a build without a stacking engine: every run refuses. */
object NoStackRunner : StackRunner {
    private fun refuse(): Nothing = throw UnsupportedOperationException("this build has no stacking engine")

    override fun startRun(spec: StackSpec, onLine: (String) -> Unit, isCancelled: () -> Boolean): RunHandle = refuse()

    override fun runSiril(spec: RunSpec, onLine: (String) -> Unit, isCancelled: () -> Boolean, onError: (String) -> Unit): RunHandle = refuse()

    override fun openStack(path: Path): LiveStack = refuse()
}
