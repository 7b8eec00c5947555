package com.taldarix.nightfront.processing

import com.taldarix.nightfront.skymap.Messages
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

/** The processing-run lock: one PixInsight run at a time (a solve or a stack), naming who holds it. */
object RunLock {
    private val lock = ReentrantLock()

    @Volatile
    var holder: String? = null
        private set

    fun <T> tryRun(name: String, body: () -> T): T? {
        if (!lock.tryLock()) return null
        try {
            holder = name
            return body()
        } finally {
            holder = null
            lock.unlock()
        }
    }
}

/**
 * The engines as real processes: Siril through `siril-cli` ([siril]) with a script written for each
 * master, PixInsight through the unattended command line of its program in [pixInsight] (an install
 * folder). Each filter block of a group becomes one master, calibrated with the group's darks and the
 * flats of its filter, registered and integrated; the master is moved into the group's output folder.
 */
class LiveEngineProcesses(private val siril: String = "siril-cli", private val pixInsight: Path? = null) : StackRunner {

    private class ProcessHandle(private val process: Process, private val reader: Thread) : RunHandle {
        override fun waitFor(): Int = process.waitFor().also { reader.join() }

        override fun cancel() {
            process.descendants().forEach { it.destroy() }
            process.destroy()
        }
    }

    private fun start(command: List<String>, dir: Path, onLine: (String) -> Unit, isCancelled: () -> Boolean): RunHandle {
        val process = ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start()
        val reader = thread(isDaemon = true) { runCatching { process.inputStream.bufferedReader().forEachLine(onLine) } }
        val handle = ProcessHandle(process, reader)
        // A stop request ends the process; the run then reads its exit code as a failure.
        thread(isDaemon = true) {
            while (process.isAlive) {
                if (isCancelled()) handle.cancel()
                Thread.sleep(100)
            }
        }
        return handle
    }

    override fun startRun(spec: StackSpec, onLine: (String) -> Unit, isCancelled: () -> Boolean): RunHandle =
        start(listOf(spec.executable.toString()) + spec.arguments, spec.workingDirectory, onLine, isCancelled)

    override fun runSiril(spec: RunSpec, onLine: (String) -> Unit, isCancelled: () -> Boolean, onError: (String) -> Unit): RunHandle =
        start(listOf(spec.executable.toString(), "-d", spec.workingDirectory.toString(), "-s", spec.script.toString()),
            spec.workingDirectory, { line -> if (line.startsWith("log:")) (if (line.contains("error", true) || (line.contains("failed", true) && !line.contains(" 0 failed"))) onError(line) else onLine(line)) },
            isCancelled)

    override fun openStack(path: Path): LiveStack {
        require(Files.isRegularFile(path)) { "no stack at $path" }
        return LiveStack(path)
    }

    override fun runStack(
        request: StackRequest,
        onLine: (String) -> Unit,
        isCancelled: () -> Boolean,
        onError: (String) -> Unit,
    ): StackRun = StackRun(request, request.groups.map { group ->
        group.set.plan.blocks.filter { it.firstIndex !in group.set.rejectedFilters }.map { block ->
            if (isCancelled()) MasterResult(false, block.firstIndex, "stopped", "", block.name)
            else stackBlock(request, group, block, onLine, isCancelled, onError)
        }
    })

    /** One master: the block's lights in `lights/`, the calibration frames in `darks/` and `flats/` of a work folder. */
    private fun stackBlock(
        request: StackRequest,
        group: EngineGroup,
        block: FrameBlock,
        onLine: (String) -> Unit,
        isCancelled: () -> Boolean,
        onError: (String) -> Unit,
    ): MasterResult {
        val name = safe("${group.set.plan.displayTarget ?: "group"}-${block.name}")
        val work = Files.createDirectories(request.runDir.resolve(safe(group.key)).resolve(safe(block.name)))
        val flats = group.flats.filter { FilterNameResolver.resolve(it.filter) == FilterNameResolver.resolve(block.frames.first().filter) }
        val lists = mapOf("lights" to block.frames, "darks" to group.darks, "flats" to flats).mapValues { (folder, frames) ->
            val dir = Files.createDirectories(work.resolve(folder))
            frames.forEachIndexed { i, frame -> Files.copy(frame.path, dir.resolve("%04d.fit".format(i + 1)), StandardCopyOption.REPLACE_EXISTING) }
            frames.size
        }
        val master = work.resolve("master.fit")
        val errors = ArrayList<String>()
        val code = if (request.engine == CalibrationProfile.SIRIL) {
            // A single dark (the master dark that Organize files) is the master dark itself.
            val darks = lists.getValue("darks")
            if (darks == 1) Files.copy(work.resolve("darks/0001.fit"), work.resolve("master-dark.fit"), StandardCopyOption.REPLACE_EXISTING)
            val script = Files.writeString(work.resolve("stack.ssf"), sirilScript(darks > 1, lists.getValue("flats") > 0, request.settings, darks == 1))
            runSiril(RunSpec(Path.of(siril), script, work), onLine, isCancelled) { errors += it; onError(it) }.waitFor()
        } else {
            val install = pixInsight ?: return MasterResult(false, block.firstIndex, "no PixInsight install is set", "", block.name)
            // The run's script names the job; its keys carry the folders and the master to write.
            val script = Files.writeString(work.resolve("stack.js"), "// NightFront stack: integrate the lights of ${block.name}, calibrated with the darks and flats given\n")
            val keys = "lights=${work.resolve("lights")},darks=${work.resolve("darks")},flats=${work.resolve("flats")},out=$master,log=${work.resolve("stack.log")}" +
                ",drizzle=${request.settings.isDrizzleEnabled}"
            RunLock.tryRun("the Processing page's stack of $name") {
                startRun(StackSpec(install.resolve("bin").resolve("PixInsight"), script,
                    listOf("--automation-mode", "-n", "--no-startup-scripts", "-r=$script,$keys", "--force-exit"), work), onLine, isCancelled).waitFor()
            } ?: return MasterResult(false, block.firstIndex, Messages.runLockHeld(RunLock.holder), "", block.name)
        }
        if (isCancelled()) return MasterResult(false, block.firstIndex, "stopped", "", block.name)
        if (code != 0 || !Files.isRegularFile(master)) {
            val reason = errors.firstOrNull()?.removePrefix("log: ") ?: "${request.engine.label} ended with code $code and wrote no master"
            return MasterResult(false, block.firstIndex, reason, "", block.name)
        }
        val target = Files.createDirectories(group.outputDir).resolve("$name.fit")
        Files.move(master, target, StandardCopyOption.REPLACE_EXISTING)
        return MasterResult(true, block.firstIndex, null, target.toString(), block.name)
    }

    private fun safe(name: String) = name.replace(Regex("[^A-Za-z0-9_.-]"), "_")

    companion object {
        /** The Siril script of one master, run in its work folder: masters of the darks and flats, then the lights calibrated, registered and integrated. */
        fun sirilScript(darks: Boolean, flats: Boolean, settings: StackingSettings, masterDark: Boolean = false): String = buildString {
            appendLine("requires 1.0.0")
            appendLine("set16bits")
            if (darks) appendLine("cd darks\nconvert dark -out=../seq\ncd ../seq\nstack dark_ rej 3 3 -nonorm -out=../master-dark\ncd ..")
            if (flats) appendLine("cd flats\nconvert flat -out=../seq\ncd ../seq\nstack flat_ rej 3 3 -norm=mul -out=../master-flat\ncd ..")
            appendLine("cd lights\nconvert light -out=../seq\ncd ../seq")
            var sequence = "light_"
            if (darks || masterDark || flats) {
                appendLine("preprocess light_" + (if (darks || masterDark) " -dark=../master-dark" else "") + (if (flats) " -flat=../master-flat" else ""))
                sequence = "pp_light_"
            }
            // Drizzle: Siril's registration up-scales the registered frames by 2.
            appendLine("register $sequence" + if (settings.isDrizzleEnabled) " -drizzle" else "")
            val method = if (settings.mode == StackingMode.MEDIAN) "median" else "rej ${settings.lowSigma} ${settings.highSigma}"
            appendLine("stack r_$sequence $method -nonorm -out=../master")
            appendLine("close")
        }
    }
}
