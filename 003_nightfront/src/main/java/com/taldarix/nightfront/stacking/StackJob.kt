package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.ProjectEntry
import java.nio.file.Path

/** One stacking job: the project [target] to stack, its project ([context]), the run's setup and its batch. */
class StackJob(val target: Target, val context: Context, private val setup: Setup, private val batch: Batch) {
    /** The target: its name (OBJECT), the project's id and folder, and its key in the rig's index. */
    data class Target(val name: String, val id: String?, val folder: Path, val projectId: String)

    /**
     * How the project is laid out: the subfolder of its lights ([stagingLayout], blank = the project
     * folder), the frame file [extensions], the masters' folder ([naming]), the rig's id on a remote
     * host ([hostPaths]) and the [ignored] folder.
     */
    data class Profile(val stagingLayout: String, val extensions: Collection<String>, val naming: String, val hostPaths: String?, val ignored: String)

    data class Context(val library: ProjectEntry, val profile: Profile)

    /** The remote stacking host this job may be sent to. */
    class Remote(private val address: String) {
        fun address(): String = address
    }

    class Setup(private val remote: Remote) {
        fun remote(): Remote = remote
    }

    /** The batch the job belongs to: its name and key, as a remote host lists them. */
    class Batch(private val name: String, private val key: String) {
        fun name(): String = name

        fun key(): String = key
    }

    fun setup(): Setup = setup

    fun batch(): Batch = batch
}

/** A remote stacking host's target that takes a job: its [name] and the host's [address]. */
class StackTarget(private val name: String, val address: String) {
    fun name(): String = name
}

/** Keys of a stacking run. */
object ImportStrings {
    /** The run-folder key of a project's runs: its rig folder's name, then its masters' folder. */
    fun targetKey(library: ProjectEntry, profile: StackJob.Profile): String = "${library.rigFolderName}-${profile.naming}"
}

/** Texts of a stacking step that ends without a stack. */
object StepMessages {
    fun nothingToStack(targetName: String, stagingPath: String): String =
        "Nothing to stack for $targetName: no calibrated light in $stagingPath."

    fun nothingLeftToStack(targetName: String): String =
        "Nothing left to stack for $targetName: every group would replace a master by a stack of fewer frames."
}

/** Runs a stack step under the coordinator's stage label. */
object StackExecutor {
    suspend fun execute(
        label: String,
        remote: List<StackTarget>?,
        coordinator: StackingCoordinator,
        block: suspend () -> StackingCoordinator.StackStep,
    ): StackingCoordinator.StackStep {
        coordinator.currentStage = label
        // A run with no chosen target stacks here; the hosts that could take it are only named.
        if (!remote.isNullOrEmpty()) coordinator.statusNote = "Remote hosts that could take it: ${remote.joinToString { it.name() }}"
        return block()
    }
}
