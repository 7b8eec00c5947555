/*
 * Shows two folder rows for the open config: the night-log folder with a manual "Check now" scan,
 * and the PHD2 guide-log folder with choose, change and clear buttons. Every action goes through
 * the AppState's analysis view model, and a status line follows each row. Buttons that act on the
 * config stay disabled while state.configFile is null.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.AppState
import com.taldarix.nightfront.ui.chooseFolder

/**
 * FlowRow is experimental in this Compose layout API, so the opt-in is required.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NinaLogsFolderControls(state: AppState) {
    val viewModel = state.analysis
    // A null configFile disables "Check now" and the folder picker, and picks the fallback texts
    // below.
    val hasConfig = state.configFile != null
    // Look for new excerpts whenever another config is opened
    LaunchedEffect(state.configFile, state.configName) { viewModel.startExport() }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Night logs", style = MaterialTheme.typography.titleSmall)
            // With no folderPath, this describes where the logs will be found instead of showing a
            // path.
            Text(
                viewModel.folderPath?.toString()
                    ?: "the nina-logs folder beside this config, once it is saved",
                style = MaterialTheme.typography.bodySmall,
            )
            HintTooltip("Look for new excerpts in nina-logs (not Processing's Rescan)") {
                // Keying on viewModel keeps the same click lambda across recompositions, and makes
                // a new one only if the view model changes.
                val onRefresh = remember(viewModel) { { viewModel.startExport() } }
                // While viewModel.reloading is true the button is disabled, so this button cannot
                // start a second scan during a reload.
                OutlinedButton(
                    onClick = onRefresh,
                    enabled = hasConfig && !viewModel.reloading,
                ) {
                    Text("Check now")
                }
            }
        }
        Text(
            viewModel.stageStatus(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
        // This value is read once per composition and drives the label, the button text, the
        // picker's start folder and whether Clear is shown.
        val phd2Folder = viewModel.phd2LogsFolder
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Text("PHD2 guide logs", style = MaterialTheme.typography.titleSmall)
            Text(
                phd2Folder?.toString()
                    ?: if (hasConfig) "not chosen: Analyze reads no guiding" else "Save this config to choose its PHD2 folder.",
                style = MaterialTheme.typography.bodySmall,
            )
            HintTooltip("The folder PHD2 saves its guide logs in, for this rig") {
                // phd2Folder is a key so the picker opens at the current folder, not the one set
                // when the lambda was first made.
                val onPick = remember(phd2Folder, viewModel) {
                    {
                        // The chosen File is turned into a Path before applyFolder stores it.
                        chooseFolder("Choose the folder PHD2 saves its guide logs in", phd2Folder?.toFile()) {
                            viewModel.applyFolder(it.toPath())
                        }
                    }
                }
                OutlinedButton(
                    onClick = onPick,
                    enabled = hasConfig,
                ) {
                    Text(if (phd2Folder == null) "Choose folder…" else "Change folder…")
                }
            }
            // Clear appears only when a folder is set, and unlike the other buttons it is not
            // gated on hasConfig.
            if (phd2Folder != null) {
                HintTooltip("Stop reading PHD2's logs; the files are untouched") {
                    val onClear = remember(viewModel) { { viewModel.clearFolder() } }
                    OutlinedButton(onClick = onClear) {
                        Text("Clear")
                    }
                }
            }
        }
        viewModel.formatStatus().let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}
