package com.taldarix.nightfront.processing

import com.taldarix.nightfront.stacking.AppSettings
import com.taldarix.nightfront.stacking.StackJob
import java.nio.file.Files
import java.nio.file.Path

/** Per-group choices of a stacking run: the group (by key) stacked with its own settings. */
object GroupOverrides {
    data class Entry(val key: String, val settings: StackingSettings)
}

/** The folder of a sequence's masters under a run's output folder: its night, or `undated`. */
object MasterFolders {
    fun folderFor(plan: SequencePlan, key: String): String = plan.key.night ?: "undated-$key"
}

/** How a sequence reads in the run log: OBJECT as its frames spell it, its night and binning. */
fun SequencePlan.displayName(): String =
    listOfNotNull(displayTarget ?: "(no OBJECT)", key.night?.let { "night $it" }, key.binning).joinToString(" ")

/** The OBJECT names among a target's frames other than the target's own, and not ruled on by the project. */
object NameGrouping {
    class Decision(private val others: Set<String>) {
        fun needsDecision(): Boolean = others.isNotEmpty()

        fun others(): Collection<String> = others
    }

    /** [rules] are the (normalized) names that belong to the target. */
    fun decide(frames: List<LightFrame>, names: ProjectObjectNames, rules: Set<String>): Decision {
        val ruled = (names.mergeInto.keys + names.separate + names.skip).mapNotNullTo(HashSet(), StackPlanner::normalizeName)
        return Decision(frames.mapNotNullTo(LinkedHashSet()) { StackPlanner.normalizeName(it.target) }.filter { it !in rules && it !in ruled }.toSet())
    }
}

/** A stack paused until the user rules on other OBJECT names among the target's frames. */
data class PendingNameDecision(val name: String, val folder: Path, val root: Path, val outputDir: Path, val decision: NameGrouping.Decision)

/** A stack paused until the user answers which thinned masters to replace. */
data class PendingReplacement(
    val name: String,
    val folder: Path,
    val root: Path,
    val outputDir: Path,
    val replacements: List<StackRunRegistry.Thinning>,
    val lastRun: String?,
)

/** The frames of a project that may be stacked: those outside its ignored folder. */
object ProjectFilters {
    fun forProject(library: ProjectEntry, profile: StackJob.Profile): (Path) -> Boolean = { path ->
        val relative = runCatching { library.folder.relativize(path) }.getOrNull()
        relative == null || relative.none { it.toString().equals(profile.ignored, true) }
    }
}

/**
 * Reads the frames under some roots: files with one of [extensions], inside the folders [filter]
 * admits, not under a folder named [naming] (the masters' folder), hidden ones left out when
 * [skipHidden]; the output root of [appSettings] (sub records, not frames) is never read.
 */
class FrameScanner(
    private val readers: FrameReaders,
    private val filter: (Path) -> Boolean,
    private val extensions: Set<String>,
    private val naming: String,
    private val skipHidden: Boolean,
    private val appSettings: AppSettings,
) {
    class Scan(val frames: List<LightFrame>)

    fun scan(roots: List<Path>, base: Path): Scan {
        val output = appSettings.outputRoot()?.toAbsolutePath()?.normalize()
        val files = roots.filter(Files::isDirectory).flatMap { root ->
            Files.walk(root).use { walk -> walk.filter(Files::isRegularFile).toList() }
        }.filter { path ->
            val relative = runCatching { base.relativize(path) }.getOrDefault(path.fileName)
            path.fileName.toString().substringAfterLast('.', "").lowercase() in extensions && filter(path) &&
                relative.none { it.toString() == naming || (skipHidden && it.toString().startsWith(".")) } &&
                (output == null || !path.toAbsolutePath().normalize().startsWith(output))
        }.distinct().sorted()
        return Scan(files.mapNotNull(readers::read))
    }
}

/** The stack settings as a run record lists them, drizzle included; Siril's rejection as it runs there. */
object DrizzleSettingsPresenter {
    fun present(settings: StackingSettings, isSiril: Boolean): List<Pair<String, String>> = listOf(
        "Rejection" to MethodMapper.map(settings.primaryMethod, isSiril).id,
        "Sigma" to "${settings.lowSigma} / ${settings.highSigma}",
        "Integration" to settings.mode.id,
        "Drizzle" to if (settings.isDrizzleEnabled) "on" else "off",
    )
}

object SettingsSummaryFormatter {
    fun format(rows: List<Pair<String, String>>): List<String> = rows.map { (label, value) -> "$label: $value" }
}
