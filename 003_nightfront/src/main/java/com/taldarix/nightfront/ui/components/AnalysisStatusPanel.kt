/*
 * Shows one analysis run and the hand-picked files that feed it. AnalysisStatusPanel reads the
 * view model's phase on each recomposition and draws the branch that matches it. ChooseFilesPanel
 * fills the view model's log and plan lists and starts or cancels a run. Both panels take the view
 * model from the same AnalysisState, so a run started in one shows up in the other. The status,
 * message and written path live only in the composition, so they are lost when the panel leaves
 * it.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.ActionButton
import com.taldarix.nightfront.ninalog.FileList
import com.taldarix.nightfront.ninalog.FileNamer
import com.taldarix.nightfront.stacking.AnalysisState
import com.taldarix.nightfront.stacking.AnalysisStatus
import com.taldarix.nightfront.ui.chooseFile
import com.taldarix.nightfront.ui.chooseFolder
import kotlinx.coroutines.launch
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.nio.file.Path

/**
 * The run of the analysis: progress and Cancel while it runs; the report, with "See Report ›"
 * (written beside the error log), "Show in Folder" and "Copy", once done; the notice or failure otherwise.
 */
@Composable
fun AnalysisStatusPanel(state: AnalysisState) {
    // The view model supplies phase, progress and stats, and each read here recomposes the panel
    // when that value changes.
    val vm = state.analysisViewModel()
    // Report writing and folder opening run in this scope, and the scope is cancelled when the
    // panel leaves the composition.
    val scope = rememberCoroutineScope()
    // The message and the written path are not keyed to the phase, so they stay set across a new
    // run while the panel stays composed.
    val message = remember { mutableStateOf("") }
    // Stays null until a report is written, which keeps "Show in Folder" disabled.
    val written = remember { mutableStateOf<Path?>(null) }
    val small = MaterialTheme.typography.bodySmall
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Binding the subject as phase smart-casts it in each branch, so phase.result and
        // phase.note can be read directly.
        when (val phase = vm.phase) {
            is AnalysisStatus.AnalysisRunning -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The progress lambda is read at draw time, so the bar follows vm.progress without
                // rebuilding the row.
                LinearProgressIndicator(progress = { vm.progress.toFloat() }, modifier = Modifier.width(240.dp))
                // Progress is treated as a fraction: 0.375 becomes 37.5, and %.0f rounds that to
                // "38%".
                Text("Reading the night logs… %.0f%%".format(vm.progress * 100), style = small)
                OutlinedButton(onClick = { vm.cancelAnalysis() }, content = NinaLogAnalysisSingletons.cancelButton)
            }
            is AnalysisStatus.Done -> {
                (vm.stats as? ActionButton.Summary)?.let { s ->
                    Text(
                        "Read ${s.dates.size} night(s)" + (if (s.recent) ", the most recent" else ", picked") +
                            "; ${s.planCount} plan file(s); ${s.sampleCount} stored sample(s) still on disk.",
                        style = small,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        scope.launch {
                            // writeReport gives a Result. Success records the path and enables
                            // "Show in Folder"; failure puts the exception's message in the
                            // message line.
                            writeReport(phase.result)
                                .onSuccess { written.value = it; message.value = "Report written to $it" }
                                .onFailure { message.value = "The report could not be written: ${it.message}" }
                        }
                    }, content = NinaLogAnalysisSingletons.seeReportButton)
                    // The folder button works only from the last path written in this composition.
                    OutlinedButton(
                        onClick = { written.value?.let { scope.launch { openErrorLogLocation(it, message) } } },
                        enabled = written.value != null,
                        content = NinaLogAnalysisSingletons.showInFolderButton,
                    )
                    // Copies the same reportText shown below to the AWT system clipboard, with no
                    // clipboard owner.
                    OutlinedButton(onClick = {
                        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(phase.result.reportText()), null)
                        message.value = "Report copied to the clipboard."
                    }, content = NinaLogAnalysisSingletons.copyButton)
                }
                // Each action overwrites this one line, so only its latest outcome is shown.
                if (message.value.isNotEmpty()) Text(message.value, style = small)
                // The report is selectable, and its monospace font keeps any column layout in the
                // text lined up.
                SelectionContainer {
                    Text(phase.result.reportText(), style = small.copy(fontFamily = FontFamily.Monospace))
                }
            }
            is AnalysisStatus.Notice -> Text(phase.note, style = small)
            is AnalysisStatus.Failed -> Text("The analysis failed: ${phase.message}", style = small, color = MaterialTheme.colorScheme.error)
            // Cancelled and Idle are matched as values, not with is, and Idle draws nothing.
            AnalysisStatus.Cancelled -> Text("Cancelled.", style = small)
            AnalysisStatus.Idle -> Unit
        }
    }
}

/** Log and plan files picked by hand, and "Analyze these files". */
@Composable
fun ChooseFilesPanel(state: AnalysisState) {
    val vm = state.analysisViewModel()
    // Taken once per recomposition, this disables Analyze and enables Cancel while a run is going.
    val running = vm.phase is AnalysisStatus.AnalysisRunning
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty list joins to "", which ifEmpty turns into "none".
            Text("Logs: " + vm.logFiles.joinToString { it.fileName.toString() }.ifEmpty { "none" }, style = MaterialTheme.typography.bodySmall)
            // The picked file is turned into a Path and added as a one-element list, and the
            // dialog opens in state.folder().
            OutlinedButton(onClick = { chooseFile("Choose a NINA log file", state.folder()) { vm.addLogFiles(listOf(it.toPath())) } }, content = NinaLogAnalysisSingletons.chooseFilesButton)
            // A chosen folder is expanded into its log files by FileNamer.logFiles before being
            // added.
            OutlinedButton(onClick = { chooseFolder("Choose a folder of NINA logs", state.folder()) { vm.addLogFiles(FileNamer.logFiles(it.toPath())) } }, content = NinaLogAnalysisSingletons.chooseFolderButton)
            TextButton(onClick = { vm.clearLogFiles() }, content = NinaLogAnalysisSingletons.clearButton)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Plans: " + vm.planFiles.joinToString { it.fileName.toString() }.ifEmpty { "none" }, style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = { chooseFile("Choose a plan file", state.folder()) { vm.addPlanFiles(listOf(it.toPath())) } }, content = NinaLogAnalysisSingletons.chooseFilesButton)
            // A plan folder goes through FileList.normalize as a one-element list before being
            // added.
            OutlinedButton(onClick = { chooseFolder("Choose a folder of plans", state.folder()) { vm.addPlanFiles(FileList.normalize(listOf(it.toPath()))) } }, content = NinaLogAnalysisSingletons.chooseFolderButton)
            TextButton(onClick = { vm.clearPlanFiles() }, content = NinaLogAnalysisSingletons.clearButton)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A run needs at least one log file and no run in progress; plan files are optional.
            Button(onClick = { vm.analyzeFiles() }, enabled = vm.logFiles.isNotEmpty() && !running, content = NinaLogAnalysisSingletons.analyzeFilesButton)
            OutlinedButton(onClick = { vm.cancelAnalysis() }, enabled = running, content = NinaLogAnalysisSingletons.cancelButton)
        }
    }
}
