/*
 * Calibrates a project's lights night by night and runs blink and flat rejection through a
 * StackingCoordinator. CalibrationJobs reads the project's frames into Night groups, builds dark
 * and flat masters under the calibrated folder and turns lights into frame configs; the
 * CalibrationSection composable calls these from its buttons and hands the configs to the
 * coordinator. The coordinator reports changes from its own threads by bumping a version counter
 * that redraws the section. Its map of calibrated lights is copied to a file-level variable on
 * dispose and restored on the next composition, so a flat commit can recalibrate lights from an
 * earlier visit.
 */
package com.taldarix.nightfront.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.processing.BatchResult
import com.taldarix.nightfront.processing.CalibrationKey
import com.taldarix.nightfront.processing.DestinationResolver
import com.taldarix.nightfront.processing.FilterNameResolver
import com.taldarix.nightfront.processing.FrameRemovalPlanner
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.calibration.CalibrationMasters
import com.taldarix.nightfront.processing.calibration.CalibrationOutcome
import com.taldarix.nightfront.processing.calibration.CalibrationResult
import com.taldarix.nightfront.processing.calibration.FitsImage
import com.taldarix.nightfront.remote.LocalStackServer
import com.taldarix.nightfront.stacking.StackingCoordinator
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The calibration jobs on a project's nights: masters of each night's darks and of its flats of each filter
 * under `.calibrated/Masters`, calibrated lights under `.calibrated/<night>` (hidden, so no scan takes them for lights).
 */
object CalibrationJobs {
    /**
     * Root of the section's outputs: masters go under Masters inside it, calibrated lights under a
     * folder per night.
     */
    const val CALIBRATED = ".calibrated"

    /** One night of the project: its lights, darks and flats (with those Organize filed for its lights under `Calibration`). */
    class Night(val name: String, val lights: List<LightFrame>, val darks: List<LightFrame>, val flats: List<LightFrame>)

    /**
     * Masters and any frame under a path component equal to ignored (in any case) or to the
     * stacked folder are dropped before grouping by night, and frames with no night are dropped
     * too. Darks and flats filed under Calibration for the night's lights are then added, flats
     * that are masters are left out, and the nights come back sorted by name.
     */
    fun nights(project: Path, ignored: String): List<Night> =
        OrganizeJobs.readFrames(project).filter { frame ->
            !frame.isMaster && project.relativize(frame.path).none {
                it.toString().equals(ignored, true) || it.toString() == StackingCoordinator.STACKED
            }
        }.groupBy { StackingCoordinator.nightOf(project, it.path) }.mapNotNull { (night, frames) ->
            night?.let {
                val lights = frames.filter { f -> f.type == CalibrationKey.LIGHT }
                val all = frames + DestinationResolver.filedCalibration(project, lights.map { f -> f.path })
                Night(it, lights, all.filter { f -> f.type == CalibrationKey.DARK }, all.filter { f -> f.type == CalibrationKey.FLAT && !f.isMaster })
            }
        }.sortedBy { it.name }

    /** The night's flats of [filter], paired with its lights as the stacking engine pairs them. */
    fun flatsOf(night: Night, filter: String?): List<LightFrame> =
        night.flats.filter { FilterNameResolver.resolve(it.filter) == FilterNameResolver.resolve(filter) }

    /**
     * The name uses the resolved filter, or "unfiltered" when it resolves to null; e.g. night n1
     * with a filter resolving to Ha gives .calibrated/Masters/n1-flat-Ha.fits. masters() and the
     * flat commit both use this path, so building and rebuilding target one file.
     */
    fun masterFlat(project: Path, night: String, filter: String?): Path =
        project.resolve(CALIBRATED).resolve("Masters").resolve("$night-flat-${FilterNameResolver.resolve(filter) ?: "unfiltered"}.fits")

    /** The night's masters for lights of [filter], built as the mean of its darks and of its flats of that filter where none is built yet. */
    fun masters(project: Path, night: Night, filter: String?): CalibrationMasters {
        // An existing file is returned as is and never rebuilt here; with no frames, or when the
        // mean yields null, there is no master, and otherwise the mean is written to the path,
        // which is then returned.
        fun build(frames: List<LightFrame>, path: Path): Path? = when {
            Files.exists(path) -> path
            frames.isEmpty() -> null
            else -> FitsImage.mean(frames.map { it.path })?.also { it.write(path, false) }?.let { path }
        }
        val folder = project.resolve(CALIBRATED).resolve("Masters")
        return CalibrationMasters(build(night.darks, folder.resolve("${night.name}-dark.fits")), build(flatsOf(night, filter), masterFlat(project, night.name, filter)))
    }

    fun configs(project: Path, night: Night, lights: List<LightFrame>): List<StackingCoordinator.FrameConfig> {
        // Masters are built once per distinct resolved filter, not once per light, and each light
        // then looks up its own filter's masters; getValue cannot miss because the keys come from
        // the same lights.
        val masters = lights.map { FilterNameResolver.resolve(it.filter) }.distinct().associateWith { masters(project, night, it) }
        return lights.map {
            StackingCoordinator.FrameConfig(it, StackingSettings.defaults(), night.name, project.resolve(CALIBRATED), null, masters.getValue(FilterNameResolver.resolve(it.filter)))
        }
    }

    /**
     * Turns a removal plan into the text shown after a frame's name in the report lines.
     */
    fun describe(removal: FrameRemovalPlanner.RemovalOutcome): String = when (removal) {
        is FrameRemovalPlanner.RemovalOutcome.Removal -> "would move to ${removal.destination}"
        is FrameRemovalPlanner.RemovalOutcome.Refused -> "cannot be removed: ${removal.reason}"
    }
}

/** The lights that the section calibrated, kept while the window is open, so that a flat commit after a tab switch calibrates them again. */
private var calibratedSoFar: Map<Path, CalibrationResult> = emptyMap()

/**
 * Calibration on the Processing page: calibrate a night's lights (failures reported with their plan),
 * open a night's blink (its rows with each frame's removal plan), and blink its flats: tick the flats
 * to reject, then commit.
 */
@Composable
fun CalibrationSection(project: Path?, ignored: String) {
    // Bumped on the main thread by the coordinator's change callback; the key block below rebuilds
    // the section on each bump.
    var version by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one coordinator serves the section across project changes.
    val coordinator = remember { StackingCoordinator(LocalStackServer(liveEngines())) { scope.launch(Dispatchers.Main) { version++ } }.also { it.calibrated = calibratedSoFar } }
    DisposableEffect(coordinator) { onDispose { calibratedSoFar = coordinator.calibrated } }
    // Rescanned when the project changes or after a flat commit; a scan that throws leaves no
    // nights rather than failing the composition. ignored is not a key, so a change to it alone
    // does not rescan.
    var nights by remember(project) { mutableStateOf(project?.let { runCatching { CalibrationJobs.nights(it, ignored) }.getOrNull() }.orEmpty()) }
    var lines by remember { mutableStateOf(emptyList<String>()) }
    var blinkFlats by remember { mutableStateOf<Pair<String, String?>?>(null) }
    // Built again with UTC on each recomposition, and passed to every calibrateFrames call in the
    // section.
    val filing = OrganizeJobs.filingContext(null, ZoneOffset.UTC)

    // The coordinator's changes come from its threads; the version redraws the section.
    key(version) { Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Calibration and blink", style = MaterialTheme.typography.titleSmall)
        for (night in nights) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Night ${night.name}: ${night.lights.size} lights, ${night.darks.size} darks, ${night.flats.size} flats")
                OutlinedButton(onClick = {
                    val folder = project ?: return@OutlinedButton
                    scope.launch {
                        lines = runCatching {
                            // Configs are built on the IO dispatcher because building them may
                            // build and write masters. Example: 10 outcomes with 2 failures shows
                            // "8 of 10 light(s) calibrated into …", then one line per failure
                            // report; any exception replaces all lines with a single Failed line.
                            val outcomes = coordinator.calibrateFrames(withContext(Dispatchers.IO) { CalibrationJobs.configs(folder, night, night.lights) }, filing)
                            val failed = outcomes.filterIsInstance<CalibrationOutcome.Failed>()
                            // Failed frames are reported with the calibrated folder, the project
                            // and the ignored name, and each report carries a removal plan shown
                            // by describe.
                            val reports = coordinator.reportCalibrationFailures(failed.map { it.frame to it.reason }, folder.resolve(CalibrationJobs.CALIBRATED), folder, ignored)
                            listOf("${outcomes.size - failed.size} of ${outcomes.size} light(s) calibrated into ${folder.resolve(CalibrationJobs.CALIBRATED).resolve(night.name)}") +
                                reports.map { "${it.name}: ${it.reasons.joinToString()} — ${CalibrationJobs.describe(it.outcome)}" }
                        }.getOrElse { listOf("Failed: ${it.message ?: it::class.simpleName}") }
                    }
                }) { Text("Calibrate") }
                OutlinedButton(onClick = {
                    val folder = project ?: return@OutlinedButton
                    scope.launch {
                        // Each light becomes a catalog record keyed by its path, the form
                        // openBlink takes alongside the paths and the lights.
                        val catalog = StackingCoordinator.FrameCatalog(night.lights.associate { it.path to StackingCoordinator.FrameCatalog.Record(it) })
                        lines = coordinator.openBlink(night.lights.map { it.path }, catalog, night.lights, folder.resolve(CalibrationJobs.CALIBRATED), folder, ignored)
                            .map { "${it.name} (${it.summary}): ${CalibrationJobs.describe(it.removal)}" }
                    }
                }) { Text("Open blink") }
                // One button per distinct resolved filter among the night's flats, a null filter
                // giving the unfiltered button; each is enabled only when that filter has at least
                // two flats.
                for (filter in night.flats.map { FilterNameResolver.resolve(it.filter) }.distinct()) {
                    // Choosing a filter selects it for this night and starts a draft keyed by a
                    // snapshot of the master path and the calibrated lights, with nothing
                    // rejected; a later choice replaces both.
                    OutlinedButton(enabled = CalibrationJobs.flatsOf(night, filter).size >= 2, onClick = {
                        val folder = project ?: return@OutlinedButton
                        val master = CalibrationJobs.masterFlat(folder, night.name, filter)
                        blinkFlats = night.name to filter
                        coordinator.updateDraft(StackingCoordinator.CommitDraft(StackingCoordinator.CommitState.Snapshot(master, coordinator.calibrated), emptySet()))
                    }) { Text("Blink ${filter ?: "unfiltered"} flats") }
                }
            }
            val draft = coordinator.currentDraft()
            // Only one night's flats are listed for blinking at a time; the other nights compare
            // the stored night name and list nothing.
            val filter = blinkFlats?.takeIf { it.first == night.name }?.second
            if (blinkFlats?.first == night.name && draft != null && project != null) {
                for (flat in CalibrationJobs.flatsOf(night, filter)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each toggle builds a new draft from the current one and hands it to the
                        // coordinator, so the rejected set lives in the coordinator, not in the
                        // composable.
                        Checkbox(checked = flat.path in draft.rejected, onCheckedChange = { reject ->
                            // A Path is Iterable, so the set takes it as one element explicitly.
                            coordinator.updateDraft(draft.copy(rejected = if (reject) draft.rejected.plusElement(flat.path) else draft.rejected.minusElement(flat.path)))
                        })
                        Text("Reject ${flat.path.fileName} (${flat.summary})", style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Enabled only while the draft is still keyed by a snapshot, not a failed commit,
                // and rejects at least one flat. The snapshot passed here is taken afresh from the
                // coordinator's calibrated map. When the commit job ends, whatever its outcome,
                // the nights are rescanned on the main thread.
                OutlinedButton(enabled = draft.key is StackingCoordinator.CommitState.Snapshot && draft.rejected.isNotEmpty(), onClick = {
                    val master = CalibrationJobs.masterFlat(project, night.name, filter)
                    val context = StackingCoordinator.CommitContext(master, CalibrationJobs.flatsOf(night, filter), night.lights, project, ignored)
                    coordinator.commitFlatBlink(scope, StackingCoordinator.CommitState.Snapshot(master, coordinator.calibrated), context) { lights ->
                        // Runs on the commit's IO context: the lights are calibrated again with the rebuilt master.
                        val outcomes = runBlocking { coordinator.calibrateFrames(CalibrationJobs.configs(project, night, lights), filing) }
                        // The result counts calibrated outcomes and carries each failure's frame
                        // and reason.
                        BatchResult(outcomes.count { it is CalibrationOutcome.Calibrated },
                            outcomes.filterIsInstance<CalibrationOutcome.Failed>().map { it.frame to it.reason })
                    }.invokeOnCompletion { scope.launch(Dispatchers.Main) { nights = CalibrationJobs.nights(project, ignored) } }
                }) { Text("Commit flat blink") }
            }
        }
        // Shown once a commit has succeeded: the master flat, how many flats it was built from,
        // which files moved and how many lights were recalibrated; a draft whose key became a
        // failed commit shows its reason instead, and the commit button stays disabled until a
        // filter is chosen again.
        coordinator.committed?.let { s ->
            Text("Committed: master flat ${s.master} from ${s.kept.size} flat(s); moved ${s.moved.joinToString { it.toString() }}; ${s.restaged.calibrated} light(s) calibrated again")
        }
        (coordinator.currentDraft()?.key as? StackingCoordinator.CommitState.FailedCommit)?.let { Text("Not committed: ${it.failure.reason}") }
        for (error in coordinator.errors) Text(error, style = MaterialTheme.typography.bodySmall)
        // lines holds only the latest Calibrate or Open blink result, since each run replaces it.
        for (line in lines) Text(line, style = MaterialTheme.typography.bodySmall)
    } }
}
