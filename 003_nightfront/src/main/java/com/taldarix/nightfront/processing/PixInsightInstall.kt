package com.taldarix.nightfront.processing

import com.taldarix.nightfront.util.BuildVersion
import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.asSequence

/** The version of a PixInsight install. */
object PixInsightInstall {
    /** The version named by the install's `VERSION` file, or null when it has none. */
    fun detect(install: Path): BuildVersion? =
        runCatching { Files.readAllLines(install.resolve("VERSION")).firstOrNull()?.let(BuildVersion::parse) }.getOrNull()
}

/** What a PixInsight install bundles: the program that runs scripts and its scripts folder. */
data class RunCapabilities(val executable: Path, val scriptsFolder: Path) {
    companion object {
        /** The install's program (`bin/PixInsight`) and scripts (`src/scripts`), or null when it has no program. */
        fun find(install: Path): RunCapabilities? {
            val executable = install.resolve("bin").resolve("PixInsight")
            if (!Files.isRegularFile(executable)) return null
            return RunCapabilities(executable, install.resolve("src").resolve("scripts"))
        }
    }
}

/** Why a folder cannot be used as a PixInsight install. */
object InstallRefusals {
    /** The reason, or null when the install can be used. */
    fun find(install: Path): String? = when {
        !Files.isDirectory(install) -> "$install is not a folder"
        RunCapabilities.find(install) == null -> "$install holds no PixInsight program (bin/PixInsight)"
        !Files.isExecutable(install.resolve("bin").resolve("PixInsight")) -> "the PixInsight program in $install cannot be run"
        else -> null
    }
}

/** Finds the ImageSolver script of a PixInsight install. */
object ImageSolverFinder {
    fun find(install: Path): Path? {
        val scripts = install.resolve("src").resolve("scripts")
        if (!Files.isDirectory(scripts)) return null
        return Files.walk(scripts, 4).use { paths ->
            paths.asSequence().filter { it.fileName.toString() == "ImageSolver.js" }.sorted().firstOrNull()
        }
    }

    /** Why [script] cannot be run with what the install bundles, or null when it can (or there is no script). */
    fun refusalFor(bundled: RunCapabilities?, script: Path?): String? = when {
        bundled == null -> "this PixInsight install has no program to run scripts with"
        script != null && !script.startsWith(bundled.scriptsFolder) -> "its ImageSolver lies outside the install's scripts"
        else -> null
    }
}
