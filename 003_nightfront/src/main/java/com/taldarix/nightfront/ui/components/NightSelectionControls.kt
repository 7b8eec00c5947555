/*
 * Renders the analysis night-selection row and its pick-nights dialog. All reads and writes go
 * through the analysis view model held by AnalysisState. NightSelectionControls reads the
 * selection mode, folder logs and selected nights each time it runs, and sends user choices back
 * through selectRecent, selectDates, setFlag, clearLogFiles and analyzeAll. Whether the pick
 * dialog and the file panel show is kept as named flags in the view model, not as local state. The
 * dialog edits its own working set of dates and writes it to the view model only on confirm.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.NightSummaryFormatter
import com.taldarix.nightfront.ninalog.AnalysisMode
import com.taldarix.nightfront.stacking.AnalysisState
import com.taldarix.nightfront.stacking.AnalysisStatus
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Formats the time of the last analysis as `HH:mm`. */
private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** View-model flags of the pick-nights dialog and the file picker panel. */
private const val PICK_DIALOG = "pickNightsDialog"
/**
 * Both keys must match exactly between their setFlag and getFlag calls; a mismatched string would
 * give a flag that is set but never read.
 */
private const val FILE_PICKER = "filePicker"

/**
 * Night-selection controls: choose whether the analysis chips read the most
 * recent folder night logs or individually picked nights, start the analysis,
 * or analyze log files picked instead.
 *
 * @param state The UI state holding the analysis view model.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NightSelectionControls(state: AnalysisState) {
    // Each value below is read from the view model every time this composable runs; none is cached
    // here.
    val analysisViewModel = state.analysisViewModel()
    val configStored = state.selectedConfig != null
    // True only while the phase is AnalysisRunning; it disables Analyze so this button cannot
    // start another run while one is in progress.
    val analysisBusy = analysisViewModel.phase is AnalysisStatus.AnalysisRunning
    val selectionMode = analysisViewModel.selection
    val folderLogs = analysisViewModel.getRecords()
    val selectedNights = analysisViewModel.recordsInSelection()
    // Bumped on every rejected night count and handed to the count field as its reset key.
    var resetCount by remember { mutableIntStateOf(0) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Use:", style = MaterialTheme.typography.bodyMedium)
            HintTooltip("Which nights every chip but Altitude and Moon reads") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Re-applies selectRecent with the current recentNightCount, so switching back
                    // from Picked keeps the last accepted count.
                    RadioButton(
                        selected = selectionMode is AnalysisMode.RecentMode,
                        onClick = { analysisViewModel.selectRecent(analysisViewModel.recentNightCount) },
                    )
                    Text("Most recent", style = MaterialTheme.typography.bodyMedium)
                }
            }
            NumberField(
                "nights",
                analysisViewModel.recentNightCount.toString(),
                Modifier.width(96.dp),
                resetKey = resetCount,
            ) { text ->
                val requested = text.trim().toIntOrNull()
                // For example, " 3 " trims to 3 and is accepted. "0" and "-2" fail the lower
                // bound, and "abc" or blank text parse to null; each of these bumps resetCount
                // instead.
                if (requested != null && requested >= 1) {
                    analysisViewModel.selectRecent(requested)
                } else {
                    // A changed reset key makes the field show the current recentNightCount again
                    // instead of the rejected text.
                    resetCount += 1
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This radio does not change the mode itself: it opens the dialog, and the mode
                // becomes Picked only once the dialog confirms. It is disabled while the folder
                // has no night logs.
                RadioButton(
                    selected = selectionMode is AnalysisMode.Picked,
                    onClick = { analysisViewModel.setFlag(PICK_DIALOG, true) },
                    enabled = folderLogs.isNotEmpty(),
                )
                // For example, 2 selected nights out of 5 folder logs reads "Picked nights: 2 of
                // 5".
                Text(
                    if (selectionMode is AnalysisMode.Picked) {
                        "Picked nights: " + selectedNights.size + " of " + folderLogs.size
                    } else {
                        "Picked nights"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            HintTooltip("Which nights every chip but Altitude and Moon reads") {
                OutlinedButton(
                    onClick = { analysisViewModel.setFlag(PICK_DIALOG, true) },
                    enabled = folderLogs.isNotEmpty(),
                ) { Text("Pick nights…") }
            }
            HintTooltip("Read the selected nights. Nothing is read until you press this") {
                // Clears log files chosen through the file panel, then calls analyzeAll. The
                // button needs a stored config and no running analysis.
                Button(
                    onClick = {
                        analysisViewModel.clearLogFiles()
                        analysisViewModel.analyzeAll()
                    },
                    enabled = configStored && !analysisBusy,
                ) { Text("Analyze") }
            }
            HintTooltip("Analyze log files you pick instead") {
                // Flips the flag, so a second press hides the panel again; a flag that was never
                // set reads as false.
                OutlinedButton(
                    onClick = { analysisViewModel.setFlag(FILE_PICKER, !analysisViewModel.getFlag(FILE_PICKER, false)) },
                ) { Text("Choose files…") }
            }
            // Appears only when startedAt is non-null, and the time is shown in the device's
            // default time zone.
            analysisViewModel.startedAt?.let { analyzedAt ->
                Text(
                    "Last analyzed " + timeFormatter.format(analyzedAt.atZone(ZoneId.systemDefault())),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Without a stored config, the text explains that the config must be saved and points to
        // Choose files… instead of describing a selection.
        Text(
            text = if (configStored) {
                NightSummaryFormatter.describeSelection(
                    selectionMode, selectedNights, folderLogs,
                ) + " Every chip but Altitude and Moon reads these nights, only once " +
                    "you press Analyze."
            } else {
                "Save this config to analyze the night logs saved beside it. " +
                    "Choose files… reads log files you pick."
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The panel sits inside the Column below the summary text, while the dialog further down
        // is placed outside it.
        if (analysisViewModel.getFlag(FILE_PICKER, false)) {
            ChooseFilesPanel(state)
        }
        AnalysisStatusPanel(state)
    }
    if (analysisViewModel.getFlag(PICK_DIALOG, false)) {
        PickNightsDialog(state)
    }
}

/**
 * Checklist dialog for picking which of the folder's night logs the analysis
 * chips read.
 *
 * @param state The UI state holding the analysis view model.
 */
@Composable
private fun PickNightsDialog(state: AnalysisState) {
    val analysisViewModel = state.analysisViewModel()
    val folderLogs = analysisViewModel.getRecords()
    // Unkeyed remember: the set is seeded from the view model's selection when the dialog enters
    // composition. Closing the dialog removes it from composition, so each opening starts again
    // from the current selection, and Cancel discards any edits.
    val selectedDates = remember {
        mutableStateOf(analysisViewModel.recordsInSelection().mapTo(HashSet()) { it.date }.toSet())
    }
    // Empty when there is no summary, so describeNight then gets null for every night.
    val storedByDate = analysisViewModel.summary?.storedNights.orEmpty()
    // Dismissing by tapping outside or pressing back behaves like Cancel: it closes the dialog
    // without calling selectDates.
    val dismissDialog = remember(analysisViewModel) { { analysisViewModel.setFlag(PICK_DIALOG, false) } }
    AlertDialog(
        onDismissRequest = dismissDialog,
        confirmButton = {
            val confirmSelection = remember(analysisViewModel) {
                {
                    // The confirm button is disabled for an empty set, so an empty selection never
                    // reaches selectDates from here.
                    analysisViewModel.selectDates(selectedDates.value)
                    analysisViewModel.setFlag(PICK_DIALOG, false)
                }
            }
            Button(
                onClick = confirmSelection,
                enabled = selectedDates.value.isNotEmpty(),
            ) { Text("Use selected nights") }
        },
        dismissButton = {
            val closeDialog = remember(analysisViewModel) { { analysisViewModel.setFlag(PICK_DIALOG, false) } }
            TextButton(onClick = closeDialog) { Text("Cancel") }
        },
        title = { Text("Picked nights") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "Only nights with a night log in the nina-logs folder are listed. " +
                        "Every Analysis chip reads the nights you check.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Caps the list at 360dp and scrolls it, so a long folder does not push the
                // buttons out of the dialog.
                Column(modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    for (log in folderLogs) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val isChecked = log.date in selectedDates.value
                            // Keyed by log, and it reads selectedDates.value when called rather
                            // than when created, so it stays current. For example, with {A}
                            // checked, checking B gives {A, B}, and then unchecking A gives {B}.
                            val toggleNight = remember(log) { { checked: Boolean ->
                                selectedDates.value = if (checked) {
                                    selectedDates.value + log.date
                                } else {
                                    selectedDates.value - log.date
                                }
                            } }
                            Checkbox(checked = isChecked, onCheckedChange = toggleNight)
                            Text(
                                NightSummaryFormatter.describeNight(log, storedByDate[log.date]),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Select all replaces the working set with every folder log's date. Clear
                    // empties it, which disables the confirm button.
                    TextButton(
                        onClick = { selectedDates.value = folderLogs.mapTo(HashSet()) { it.date }.toSet() },
                    ) { Text("Select all") }
                    TextButton(onClick = { selectedDates.value = emptySet() }) { Text("Clear") }
                }
            }
        },
    )
}
