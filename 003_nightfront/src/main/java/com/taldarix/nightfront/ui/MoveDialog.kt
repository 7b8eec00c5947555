/*
 * Lets the user carry this computer's settings, config and stores to another computer through a
 * small dialog window, or import a bundle made there. MoveEntryButtons holds a nullable MoveStep:
 * null means no dialog, and any other value opens MoveDialog at that step. Every step hands the
 * next step, or null to close, back through onStep, which writes into that same state. ExportStep
 * passes a target path, the CONFIG_PATH setting and the gallery to MoveBundle.export. ImportStep
 * passes a chosen file to MoveBundle.import. Both keep the outcome as a Result, so a failure is
 * shown as text rather than thrown.
 */
package com.taldarix.nightfront.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.app.MoveBundle
import com.taldarix.nightfront.ui.components.MoveDialogLambdas
import java.nio.file.Path

/**
 * The dialog's three pages. CHOOSE offers export or import, and EXPORT and IMPORT hold the forms.
 * A null step in the callers' state stands for a closed dialog.
 */
enum class MoveStep { CHOOSE, EXPORT, IMPORT }

/** "Move to another computer…" and "Import a bundle…", each opening the move dialog at its step. */
@Composable
fun MoveEntryButtons(gallery: () -> Path?, onQuit: () -> Unit) {
    // Remembered across recompositions, so the dialog stays open until a button or the window's
    // close request sets this back to null.
    var step by remember { mutableStateOf<MoveStep?>(null) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The move button opens the dialog at CHOOSE, while the import button below skips straight
        // to IMPORT.
        OutlinedButton(onClick = { step = MoveStep.CHOOSE }, content = MoveDialogLambdas.moveToAnotherComputerLabel)
        OutlinedButton(onClick = { step = MoveStep.IMPORT }, content = MoveDialogLambdas.importBundleLabel)
    }
    // The dialog is composed only while a step is set. Because onStep only reassigns step, every
    // page change and every close passes through this state.
    step?.let { MoveDialog(it, gallery, onStep = { next -> step = next }, onQuit) }
}

@Composable
private fun MoveDialog(step: MoveStep, gallery: () -> Path?, onStep: (MoveStep?) -> Unit, onQuit: () -> Unit) {
    // The window has a fixed starting size of 560 by 480 dp, shared by all three steps.
    val dialogState = rememberDialogState(size = DpSize(560.dp, 480.dp))
    // Closing from the title bar sets the step to null, just like the Close buttons, and that
    // removes the DialogWindow from composition.
    DialogWindow(onCloseRequest = { onStep(null) }, state = dialogState, title = "Move to another computer") {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Move to another computer", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = { onStep(null) }, content = MoveDialogLambdas.closeMarkLabel)
                }
                // Each branch is a separate part of the composition, so leaving EXPORT or IMPORT
                // and coming back starts that step with fresh remembered state and no earlier
                // result.
                when (step) {
                    MoveStep.CHOOSE -> {
                        Text("Export this computer's settings, config and stores into one file, or import a file exported on another computer.")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { onStep(MoveStep.EXPORT) }, content = MoveDialogLambdas.exportEllipsisLabel)
                            Button(onClick = { onStep(MoveStep.IMPORT) }, content = MoveDialogLambdas.importEllipsisLabel)
                            TextButton(onClick = { onStep(null) }, content = MoveDialogLambdas.closeLabel)
                        }
                    }
                    // The gallery is passed as a function, so its path is only read when Export is
                    // pressed.
                    MoveStep.EXPORT -> ExportStep(gallery, onStep)
                    MoveStep.IMPORT -> ImportStep(onStep, onQuit)
                }
            }
        }
    }
}

@Composable
private fun ExportStep(gallery: () -> Path?, onStep: (MoveStep?) -> Unit) {
    // False means the gallery is included in the export.
    var leaveGalleryOut by remember { mutableStateOf(false) }
    // The default target is nightfront-bundle.zip in the user's home folder. The field can be
    // edited freely and is only parsed as a path when it is used.
    var target by remember { mutableStateOf(Path.of(System.getProperty("user.home"), "nightfront-bundle.zip").toString()) }
    // This stays null until Export is pressed. After that it holds the number of exported files,
    // or the exception that stopped the export.
    var result by remember { mutableStateOf<Result<Int>?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = leaveGalleryOut, onCheckedChange = { leaveGalleryOut = it })
        MoveDialogLambdas.leaveGalleryOutLabel(this)
    }
    OutlinedTextField(target, { target = it }, label = MoveDialogLambdas.saveAsTitle, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedButton(onClick = {
        chooseFolder("Choose where to save the bundle", Path.of(target).parent?.toFile()) {
            target = it.toPath().resolve("nightfront-bundle.zip").toString()
        }
    }, content = MoveDialogLambdas.chooseWhereToSaveLabel)
    // Once a result exists, the Cancel and Export row is replaced by the message, so there is one
    // export per visit to this step.
    when (val done = result) {
        null -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { onStep(null) }, content = MoveDialogLambdas.cancelLabel)
            // Values are read at click time. The config is null when the CONFIG_PATH setting is
            // unset, and the gallery is null when it is left out (gallery() itself may also return
            // null). Path.of is inside runCatching, so a malformed target ends up as a failure
            // result.
            Button(onClick = {
                val config = AppMessages.setting(AppMessages.CONFIG_PATH)?.let { Path.of(it) }
                result = runCatching { MoveBundle.export(Path.of(target), config, if (leaveGalleryOut) null else gallery()) }
            }, content = MoveDialogLambdas.exportLabel)
        }
        else -> {
            // On success the count is shown, and on failure the exception's message, or its class
            // name when the message is null.
            Text(done.fold({ "Exported $it files to $target." }, { "The export failed: ${it.message ?: it.javaClass.simpleName}" }))
            // Both buttons only close the dialog. Success shows a filled button and failure a text
            // button.
            if (done.isSuccess) Button(onClick = { onStep(null) }, content = MoveDialogLambdas.secondCloseLabel)
            else TextButton(onClick = { onStep(null) }, content = MoveDialogLambdas.thirdCloseLabel)
        }
    }
}

@Composable
private fun ImportStep(onStep: (MoveStep?) -> Unit, onQuit: () -> Unit) {
    // A success holds the config path that MoveBundle.import returns, or null when it reports
    // none.
    var result by remember { mutableStateOf<Result<Path?>?>(null) }
    when (val done = result) {
        null -> {
            Text("Choose a bundle exported by NightFront. Its files replace the settings and config here.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With a null starting folder the chooser opens at its default location. The
                // callback runs only when a file was chosen, so cancelling leaves result null and
                // these buttons stay.
                Button(onClick = {
                    chooseFile("Choose the bundle to import", null) { result = runCatching { MoveBundle.import(it.toPath()) } }
                }) { Text("Choose a bundle…") }
                TextButton(onClick = { onStep(null) }, content = MoveDialogLambdas.secondCancelLabel)
                // Back returns to CHOOSE inside the same window instead of closing it.
                TextButton(onClick = { onStep(MoveStep.CHOOSE) }, content = MoveDialogLambdas.backLabel)
            }
        }
        else -> {
            // A config of C:\cfg\night.json gives "Imported the config C:\cfg\night.json. Quit
            // NightFront…", and a null config gives "Imported. Quit NightFront…".
            Text(done.fold({ "Imported${it?.let { c -> " the config $c" } ?: ""}. Quit NightFront and start it again to use it." },
                { "The import failed: ${it.message ?: it.javaClass.simpleName}" }))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { onStep(null) }, content = MoveDialogLambdas.fourthCloseLabel)
                // This row is shown for both outcomes, so Quit is also offered after a failed
                // import.
                Button(onClick = onQuit, content = MoveDialogLambdas.quitLabel)
            }
        }
    }
}
