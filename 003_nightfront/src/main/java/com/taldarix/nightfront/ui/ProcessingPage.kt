package com.taldarix.nightfront.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.processing.CalibrationProfile
import java.io.File
import java.nio.file.Path

/** Settings of the Processing page. */
object ProcessingSettings {
    const val PROJECT = "processing.project"
    const val SIRIL_PROGRAM = "processing.siril"
    const val REMOTE_HOST = "processing.remoteHost"
}

/**
 * The Processing page: chooses a project folder, shows its stack plan with the assessment of each
 * group (current, stale, needs restack) and the warnings, and the masters its rig's index records.
 */
@Composable
fun ProcessingPage() {
    var project by remember { mutableStateOf(AppMessages.setting(ProcessingSettings.PROJECT)) }
    var engine by remember { mutableStateOf(CalibrationProfile.PIXINSIGHT) }
    var drizzle by remember { mutableStateOf(false) }
    var planLines by remember { mutableStateOf(emptyList<String>()) }
    var warnings by remember { mutableStateOf(emptyList<String>()) }
    var masters by remember { mutableStateOf(emptyList<String>()) }
    var recordLines by remember { mutableStateOf(emptyList<String>()) }
    var targets by remember { mutableStateOf(emptyList<String>()) }
    val ignored = AppMessages.setting(OrganizeSettings.IGNORED) ?: "Ignored"

    fun refresh() {
        val folder = project?.let(Path::of) ?: return
        runCatching { ProcessingJobs.review(folder, ignored, engine, drizzle) }
            .onSuccess { review ->
                targets = review.plan.sets.mapNotNull { it.plan.displayTarget }.distinct()
                planLines = ProcessingJobs.describe(review).ifEmpty { listOf("No light frames in this project") }
                warnings = review.warnings.ifEmpty { listOf("No warnings") }
                masters = (listOfNotNull(review.indexError?.let { "The index could not be read: $it" }) +
                    ProcessingJobs.describeMasters(review)).ifEmpty { listOf("No masters recorded for this project") }
            }
            .onFailure { planLines = listOf("Failed: ${it.message ?: it::class.simpleName}"); warnings = emptyList(); masters = emptyList() }
    }

    LaunchedEffect(Unit) { refresh() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Project folder", style = MaterialTheme.typography.titleSmall)
            Text(project ?: "not chosen", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = {
                chooseFolder("Project folder", project?.let(::File)) {
                    project = it.path
                    AppMessages.putSetting(ProcessingSettings.PROJECT, it.path)
                    recordLines = emptyList()
                    refresh()
                }
            }) { Text("Choose…") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (profile in CalibrationProfile.entries) {
                FilterChip(selected = engine == profile, onClick = { engine = profile; refresh() }, label = { Text(profile.label) })
            }
            Checkbox(checked = drizzle, onCheckedChange = { drizzle = it; refresh() })
            Text("Drizzle")
            Button(enabled = project != null, onClick = { refresh() }) { Text("Review") }
            OutlinedButton(enabled = project != null, onClick = {
                val folder = project?.let(Path::of) ?: return@OutlinedButton
                recordLines = runCatching { ProcessingJobs.recordMasters(folder, ignored, engine, drizzle) }
                    .getOrElse { listOf("Failed: ${it.message ?: it::class.simpleName}") }
                refresh()
            }) { Text("Record masters from Stacked") }
        }
        for (line in recordLines) Text(line, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider()
        StackSection(project?.let(Path::of), targets, engine, drizzle, ignored) { refresh() }
        HorizontalDivider()
        CalibrationSection(project?.let(Path::of), ignored)
        HorizontalDivider()
        Text("Stack plan", style = MaterialTheme.typography.titleSmall)
        for (line in planLines) Text(line, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider()
        Text("Warnings", style = MaterialTheme.typography.titleSmall)
        for (line in warnings) Text(line, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider()
        Text("Masters in the index", style = MaterialTheme.typography.titleSmall)
        for (line in masters) Text(line, style = MaterialTheme.typography.bodySmall)
    }
}
