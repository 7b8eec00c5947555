package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.app.ErrorLog
import com.taldarix.nightfront.ninalog.PlanSpec
import com.taldarix.nightfront.ninalog.Planner
import com.taldarix.nightfront.ninalog.ReportFormatter
import com.taldarix.nightfront.ninalog.TextFiles
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reading, writing and showing the plugin's error log files.
 */
object ErrorLogFiles {

    /**
     * The log files that exist: the rotated file first, then the current file; see [ErrorLog].
     */
    fun existingFiles(path: Path = ErrorLog.logFile): List<Path> = listOf(
        ErrorLog.rotatedPath(path),
        path,
    ).filter { runCatching { Files.isRegularFile(it) }.getOrDefault(false) }

    /**
     * Any exception while checking counts as not a regular file.
     */
    fun isRegularFile(path: Path = ErrorLog.logFile): Boolean =
        runCatching { Files.isRegularFile(path) }.getOrDefault(false)

    /**
     * A plan for the distinct [coordinates], named after the first non-blank label, with every trimmed label
     * added to it; see [Planner.plan].
     */
    fun buildPlan(
        coordinates: List<Pair<Double, Double>>,
        names: List<String>,
        apiKey: String?,
        userName: String? = Planner.defaultName(),
    ): PlanSpec {
        // Names come before the API key, and distinct() keeps first occurrences, so the first
        // non-blank name names the plan and the key does only when no name is left.
        val labels = (names + listOfNotNull(apiKey))
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()

        val plan = Planner.plan(coordinates.distinct(), labels.firstOrNull().orEmpty(), userName)

        // The labels are appended after the plan's own names without removing repeats.
        return plan.copy(names = plan.names + labels)
    }

    /**
     * The report built from the log files on disk, each under a heading with its file name, scrubbed
     * by [ReportFormatter.format] when a [spec] is given. `null` when there is no readable log file.
     *
     * A file that cannot be read is skipped.
     *
     * @param path the log file.
     */
    fun readLogText(spec: PlanSpec? = null, path: Path = ErrorLog.logFile): String? {
        // The rotated file comes first, so its text precedes the current file's; a file that fails
        // to read is dropped.
        val text = existingFiles(path)
            .mapNotNull { file ->
                runCatching { String(Files.readAllBytes(file), Charsets.UTF_8) }.getOrNull()
                    ?.let { "==== ${file.fileName} ====\n${it.trim()}\n" }
            }
            .joinToString("\n")

        // A file that reads empty still adds its heading, so null means no file was read at all.
        return text.takeIf { it.isNotEmpty() }?.let { if (spec == null) it else ReportFormatter.format(it, spec) }
    }

    fun errorLogPath(path: Path): Path {
        return path.resolveSibling("nightfront-plugin-errors.txt")
    }

    fun writeErrorLog(contents: String, path: Path = ErrorLog.logFile): Path {
        // The contents go to a sibling file beside the log, not into the log itself; the folder is
        // created first so the write can succeed.
        val path = errorLogPath(path)
        path.parent?.let { Files.createDirectories(it) }
        return TextFiles.write(path, contents)
    }

    /**
     * Shows the log file's folder in the system's file manager.
     *
     * Returns `null` once the folder was shown, and otherwise the folder's location as display text.
     *
     * @param path the log file.
     */
    fun openFileLocation(path: Path = ErrorLog.logFile): String? {
        val location = path.toFile()
        // A path with no parent hands back its own text.
        val folder = path.parent?.toFile() ?: return DisplayPaths.display(path.toString())
        val desktop = runCatching { Desktop.getDesktop() }.getOrNull()

        // browseFileDirectory needs an existing file; otherwise the folder itself is opened below.
        if (desktop != null && location.isFile &&
            runCatching { desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR) }.getOrDefault(false)
        ) {
            if (runCatching { desktop.browseFileDirectory(location) }.isSuccess) {
                return null
            }
        }

        if (desktop != null &&
            runCatching { desktop.isSupported(Desktop.Action.OPEN) }.getOrDefault(false)
        ) {
            if (runCatching { desktop.open(folder) }.isSuccess) {
                return null
            }
        }

        // macOS and other '/'-separated systems: ask the platform directly.
        val command = when {
            // os.name may be missing, so it is read as empty.
            System.getProperty("os.name").orEmpty().startsWith("Mac", ignoreCase = true) -> "open"
            File.separatorChar == '/' -> "xdg-open"
            else -> null
        }
        if (command != null) {
            val started = runCatching {
                ProcessBuilder(command, folder.absolutePath)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
            }.isSuccess
            // Success means only that the process started; its exit code is never checked.
            if (started) return null
        }

        // Nothing could show the folder: hand back its location as text.
        return DisplayPaths.display(folder.absolutePath)
    }
}
