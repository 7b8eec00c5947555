/*
 * Composes the Organize page as one scrolling column. The inbox, library and ignored-folder
 * choices are stored through AppMessages settings and reread whenever a button needs them. Each
 * section's buttons call OrganizeJobs or a processing object and show the result as text lines
 * under that section. Plan-and-apply pairs keep the pending plan in remembered state, enable their
 * second button only while it exists, and clear it once applied. Every job runs through lines, so
 * an exception becomes a single "Failed:" line instead of escaping the click handler.
 */
package com.taldarix.nightfront.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.processing.CommitOptions
import com.taldarix.nightfront.processing.DefectMapParser
import com.taldarix.nightfront.processing.DestinationResolver
import com.taldarix.nightfront.processing.FrameRemovalPlanner
import com.taldarix.nightfront.processing.InboxSorter
import com.taldarix.nightfront.processing.NightInboxSorter
import com.taldarix.nightfront.processing.RemovalMessages
import com.taldarix.nightfront.processing.StagedFrameMover
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId

/** Settings of the Organize page. */
object OrganizeSettings {
    /**
     * The settings keys under which the chosen inbox, library and ignored folder name are stored.
     */
    const val INBOX = "organize.inbox"
    const val LIBRARY = "organize.library"
    const val IGNORED = "organize.ignoredFolder"
}

/** Runs [job], turning a failure into its message, so a job never takes the window down. */
private fun lines(job: () -> List<String>): List<String> =
    runCatching(job).getOrElse { listOf("Failed: ${it.message ?: it::class.simpleName}") }

/**
 * Shows a stored folder with a chooser button. A choice updates the shown text, stores the setting
 * and then calls onChanged.
 */
@Composable
private fun FolderRow(label: String, setting: String, onChanged: () -> Unit = {}) {
    // Keyed by setting, so a row given another key rereads its stored value instead of keeping the
    // old one.
    var value by remember(setting) { mutableStateOf(AppMessages.setting(setting).orEmpty()) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, modifier = Modifier.width(140.dp))
        Text(value.ifEmpty { "not chosen" }, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        OutlinedButton(onClick = {
            chooseFolder(label, value.takeIf { it.isNotEmpty() }?.let(::File)) {
                value = it.path
                AppMessages.putSetting(setting, it.path)
                onChanged()
            }
        }) { Text("Choose…") }
    }
}

@Composable
private fun Lines(lines: List<String>) {
    // Each line is its own small text, so an empty list shows nothing.
    for (line in lines) Text(line, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun Section(title: String) {
    // The divider goes above the title, separating each section from the one before it.
    HorizontalDivider()
    Text(title, style = MaterialTheme.typography.titleSmall)
}

/**
 * The Organize page: chooses the inbox and library folders, plans an Organize pass and applies it,
 * sorts a blinked inbox, audits the night records, moves a rejected frame's original aside, moves
 * staged frames in, counts lights into rows, and reads a defect map.
 */
@Composable
fun OrganizePage() {
    // The system zone is read once and kept for every night calculation on this page.
    val zone = remember { ZoneId.systemDefault() }
    // These read the setting at each call, so handlers always see the latest chosen folder and get
    // null while it is unset.
    fun inbox(): Path? = AppMessages.setting(OrganizeSettings.INBOX)?.let(Path::of)
    fun library(): Path? = AppMessages.setting(OrganizeSettings.LIBRARY)?.let(Path::of)
    // Defaults to "Ignored" when unset. Each edit is stored at once and used by the next job.
    var ignored by remember { mutableStateOf(AppMessages.setting(OrganizeSettings.IGNORED) ?: "Ignored") }
    // The Organize plan waiting for Apply, kept next to the lines that describe it.
    var plan by remember { mutableStateOf<DestinationResolver.Plan?>(null) }
    var planLines by remember { mutableStateOf(emptyList<String>()) }
    // Paths ticked as rejected among the inbox frames listed for blinking.
    var blinkRejected by remember { mutableStateOf(emptySet<Path>()) }
    var blinkFrames by remember { mutableStateOf(emptyList<Path>()) }
    // Only a Commit plan is kept, because a refused plan has nothing to commit.
    var blinkPlan by remember { mutableStateOf<InboxSorter.Plan.Commit?>(null) }
    var blinkLines by remember { mutableStateOf(emptyList<String>()) }
    var nightLines by remember { mutableStateOf(emptyList<String>()) }
    var removal by remember { mutableStateOf<FrameRemovalPlanner.RemovalOutcome.Removal?>(null) }
    var removalLines by remember { mutableStateOf(emptyList<String>()) }
    var stagingLines by remember { mutableStateOf(emptyList<String>()) }
    // The starting rows text, in the format that countRows parses.
    var rows by remember { mutableStateOf("L 300, R 300, G 300, B 300") }
    var rowLines by remember { mutableStateOf(emptyList<String>()) }
    var defectLines by remember { mutableStateOf(emptyList<String>()) }
    // Old master files that were found and are waiting for removal.
    var oldMasters by remember { mutableStateOf(emptyList<Path>()) }
    var oldMasterLines by remember { mutableStateOf(emptyList<String>()) }

    // Vertical scrolling keeps every section reachable however long the result lines grow.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Choosing another inbox or library drops the pending Organize and blink plans, since they
        // were planned for the previous folders.
        FolderRow("Inbox folder", OrganizeSettings.INBOX) { plan = null; blinkPlan = null }
        FolderRow("Library folder", OrganizeSettings.LIBRARY) { plan = null; blinkPlan = null }
        OutlinedTextField(
            value = ignored,
            onValueChange = { ignored = it; AppMessages.putSetting(OrganizeSettings.IGNORED, it) },
            label = { Text("Ignored folder name") },
            singleLine = true,
        )

        Section("Organize")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With both folders set, the plan is made and stored, and its description is shown, or
            // "Nothing to organize" when the description is empty.
            Button(onClick = {
                val inbox = inbox()
                val library = library()
                if (inbox == null || library == null) {
                    planLines = listOf("Choose the inbox and library folders first")
                } else {
                    planLines = lines {
                        val made = OrganizeJobs.planOrganize(inbox, library, ignored, zone)
                        plan = made
                        OrganizeJobs.describePlan(made).ifEmpty { listOf("Nothing to organize") }
                    }
                }
            }) { Text("Plan") }
            // Apply uses the stored plan with the current inbox setting and shows one summary
            // labelled "Organize". The plan is cleared after every attempt.
            Button(enabled = plan != null, onClick = {
                val made = plan ?: return@Button
                val inbox = inbox() ?: return@Button
                planLines = lines { listOf(NightInboxSorter.apply(made, inbox, CommitOptions()).summarize("Organize")) }
                plan = null
            }) { Text("Apply") }
        }
        Lines(planLines)

        Section("Sort the blinked inbox")
        // Lists the inbox's non-calibration frames and starts a new blink with no rejections and
        // no plan.
        OutlinedButton(onClick = {
            blinkFrames = inbox()?.let { OrganizeJobs.readFrames(it).filter { f -> !f.isCalibration }.map { f -> f.path } }.orEmpty()
            blinkRejected = emptySet()
            blinkPlan = null
            blinkLines = if (blinkFrames.isEmpty()) listOf("No light frames in the inbox") else emptyList()
        }) { Text("Show inbox frames") }
        // Clicking a row toggles that frame in or out of the rejected set, and any change drops
        // the planned sort.
        for (frame in blinkFrames) {
            Row(
                Modifier.toggleable(frame in blinkRejected) { on ->
                    blinkRejected = if (on) blinkRejected.plusElement(frame) else blinkRejected.minusElement(frame)
                    blinkPlan = null
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox has no handler of its own, so clicks go to the row's toggleable.
                Checkbox(checked = frame in blinkRejected, onCheckedChange = null)
                Text("${frame.fileName}  ${if (frame in blinkRejected) "rejected" else "accepted"}", style = MaterialTheme.typography.bodySmall)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A Commit plan is kept for Commit and summarised. A Refused plan clears any kept plan
            // and shows its reason.
            Button(enabled = blinkFrames.isNotEmpty(), onClick = {
                val inbox = inbox() ?: return@Button
                val library = library() ?: return@Button
                blinkLines = lines {
                    when (val made = OrganizeJobs.planBlinkSort(inbox, library, ignored, blinkRejected, zone)) {
                        is InboxSorter.Plan.Commit -> { blinkPlan = made; InboxSorter.summaryLines(made, library) }
                        is InboxSorter.Plan.Refused -> { blinkPlan = null; listOf(made.reason) }
                    }
                }
            }) { Text("Plan sort") }
            // Commits with the current time, then clears the plan and the frame list so a second
            // commit needs a new listing.
            Button(enabled = blinkPlan != null, onClick = {
                val made = blinkPlan ?: return@Button
                blinkLines = lines {
                    val result = InboxSorter.commit(made, Instant.now(), CommitOptions())
                    listOf("${result.accepted.size} accepted filed, ${result.rejected.size} rejected moved aside, ${result.notShown} not shown") + result.failures
                }
                blinkPlan = null
                blinkFrames = emptyList()
            }) { Text("Commit") }
        }
        Lines(blinkLines)

        Section("Night records")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Audits the library's night records, or asks for a library folder first.
            OutlinedButton(onClick = {
                nightLines = library()?.let { lib -> lines { OrganizeJobs.auditNights(lib, ignored) } } ?: listOf("Choose the library folder first")
            }) { Text("Audit") }
            OutlinedButton(onClick = {
                val library = library() ?: return@OutlinedButton
                nightLines = lines {
                    // Only files directly in the library are loose here: library/a.fits counts,
                    // library/M31/a.fits does not.
                    val loose = OrganizeJobs.readFrames(library).filter { f ->
                        !f.isCalibration && f.path.parent == library
                    }
                    OrganizeJobs.fileNights(library, loose, zone).ifEmpty { listOf("No loose lights directly in the library folder") }
                }
            }) { Text("Record nights of loose lights") }
        }
        Lines(nightLines)

        Section("Remove a rejected frame")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chooser starts in the library. A Removal is kept for Move aside, and a refusal
            // clears it and shows its reason.
            OutlinedButton(onClick = {
                val library = library() ?: return@OutlinedButton
                chooseFile("Rejected calibrated frame", library.toFile()) { file ->
                    removalLines = lines {
                        when (val outcome = OrganizeJobs.planRemoval(file.toPath(), library, ignored)) {
                            is FrameRemovalPlanner.RemovalOutcome.Removal -> {
                                removal = outcome
                                listOf("Moves ${outcome.original} to ${outcome.destination}")
                            }
                            is FrameRemovalPlanner.RemovalOutcome.Refused -> { removal = null; listOf(outcome.reason) }
                        }
                    }
                }
            }) { Text("Choose frame…") }
            // Moves the planned original aside, shows where it went, then clears the plan.
            Button(enabled = removal != null, onClick = {
                val planned = removal ?: return@Button
                removalLines = lines { listOf("Moved aside to ${OrganizeJobs.moveAside(planned)}") }
                removal = null
            }) { Text("Move aside") }
        }
        Lines(removalLines)

        Section("Staged frames and calibrated copies")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Notes reported during the move are collected and shown after the moved count,
            // followed by one line per failed file.
            OutlinedButton(onClick = {
                val library = library() ?: return@OutlinedButton
                chooseFolder("Staging folder", library.toFile()) { staging ->
                    stagingLines = lines {
                        val notes = mutableListOf<String>()
                        val report = StagedFrameMover.moveFromStaging(staging.toPath(), library) { notes.add(it) }
                        listOf("Moved ${report.moved.size} file(s) into the library") + notes +
                            report.failures.map { "${it.staged.fileName}: ${it.reason}" }
                    }
                }
            }) { Text("Move staged frames…") }
            OutlinedButton(onClick = {
                val library = library() ?: return@OutlinedButton
                chooseFolder("Calibrated frames folder", library.toFile()) { calibrated ->
                    stagingLines = lines {
                        // Shows each light with a single calibrated copy, then the counts of
                        // lights with no copy and with several copies.
                        val join = OrganizeJobs.matchCopies(library, calibrated.toPath(), ignored)
                        join.single.map { (light, copy) -> "${light.fileName} → ${copy.fileName}" } +
                            "${join.notCalibrated.size} not calibrated, ${join.ambiguous.size} with several copies"
                    }
                }
            }) { Text("Match calibrated copies…") }
        }
        Lines(stagingLines)

        Section("Count lights into rows")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The rows text is only read when Count is pressed.
            OutlinedTextField(value = rows, onValueChange = { rows = it }, label = { Text("Rows (filter exposure, …)") }, singleLine = true)
            OutlinedButton(onClick = {
                rowLines = library()?.let { lib -> lines { OrganizeJobs.countRows(lib, ignored, rows, zone) } } ?: listOf("Choose the library folder first")
            }) { Text("Count") }
        }
        Lines(rowLines)

        Section("Old master files")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The found files are kept so Remove can act on them, and a confirmation message about
            // them is shown.
            OutlinedButton(onClick = {
                val library = library() ?: return@OutlinedButton
                oldMasterLines = lines {
                    oldMasters = OrganizeJobs.oldMasterFiles(library, ignored)
                    if (oldMasters.isEmpty()) listOf("No old master files") else listOf(RemovalMessages.confirmMessage(oldMasters))
                }
            }) { Text("Find old master files") }
            // Removes the kept files using the current library setting as the project folder, then
            // forgets them.
            Button(enabled = oldMasters.isNotEmpty(), onClick = {
                val library = library() ?: return@Button
                oldMasterLines = lines { listOf(OrganizeJobs.removeOldMasters(library, oldMasters)) }
                oldMasters = emptyList()
            }) { Text("Remove old master files") }
        }
        Lines(oldMasterLines)

        Section("Defect map")
        OutlinedButton(onClick = {
            chooseFile("Defect map", library()?.toFile()) { file ->
                defectLines = lines {
                    // The whole file is read as text, and the same text is both parsed and hashed.
                    val text = Files.readString(file.toPath())
                    val result = DefectMapParser.parse(text)
                    // The output starts with a header line, then one line per entry such as "Row
                    // 12: 0..4095", then one line per parse error with its line number.
                    listOf("${file.name}: ${result.entries.size} entries, SHA-256 ${DefectMapParser.hashText(text)}") +
                        result.entries.map { "${if (it.isRow) "Row" else "Col"} ${it.address}: ${it.begin}..${it.end}" } +
                        result.errors.map { "Line ${it.line}: ${it.message}" }
                }
            }
        }) { Text("Choose defect map…") }
        Lines(defectLines)
    }
}
