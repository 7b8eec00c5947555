package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ProjectObjectNames
import androidx.compose.runtime.mutableStateMapOf
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackRunRegistry
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.material3.Checkbox
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.processing.CalibrationProfile
import com.taldarix.nightfront.processing.LiveEngineProcesses
import com.taldarix.nightfront.remote.LocalStackServer
import com.taldarix.nightfront.remote.RemoteStacker
import com.taldarix.nightfront.remote.RunState
import com.taldarix.nightfront.stacking.StackTarget
import com.taldarix.nightfront.stacking.StackingCoordinator
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The engines as the settings name them: Siril's program and the PixInsight install. */
fun liveEngines(): LiveEngineProcesses = LiveEngineProcesses(
    AppMessages.setting(ProcessingSettings.SIRIL_PROGRAM)?.takeIf(String::isNotBlank) ?: "siril-cli",
    AppMessages.setting(SkySettings.PIXINSIGHT_FOLDER)?.takeIf(String::isNotBlank)?.let(Path::of),
)

/**
 * Stacks one target of the Processing page's project: choose the target, Stack (here) or Send (to a
 * target of the remote stacking host), watch the run's lines and masters, Stop.
 */
@Composable
fun StackSection(project: Path?, targets: List<String>, engine: CalibrationProfile, drizzle: Boolean, ignored: String, onDone: () -> Unit) {
    var version by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val coordinator = remember { StackingCoordinator(LocalStackServer(liveEngines())) { scope.launch(Dispatchers.Main) { version++ } } }
    var target by remember { mutableStateOf<String?>(null) }
    var hosts by remember { mutableStateOf<List<StackTarget>?>(null) }
    val remote = AppMessages.setting(ProcessingSettings.REMOTE_HOST).orEmpty()
    val chosen = target?.takeIf { it in targets } ?: targets.firstOrNull()

    fun start(to: StackTarget?, answer: StackRunRegistry.Answer? = null) {
        val folder = project ?: return
        val name = chosen ?: return
        coordinator.startStacking(scope, folder, name, engine, ProcessingJobs.settings(drizzle), ignored, remote, to, answer)
            .invokeOnCompletion { scope.launch(Dispatchers.Main) { onDone() } }
    }

    // The coordinator's changes come from its run's threads; the version redraws the section.
    key(version) { Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Stack a target", style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (name in targets) FilterChip(selected = name == chosen, onClick = { target = name }, label = { Text(name) })
            Button(enabled = chosen != null && !coordinator.isRunning, onClick = { start(null) }) { Text("Stack") }
            OutlinedButton(enabled = coordinator.isRunning, onClick = { coordinator.stop() }) { Text("Stop") }
            OutlinedButton(enabled = chosen != null && !coordinator.isRunning && remote.isNotBlank(), onClick = {
                scope.launch {
                    hosts = withContext(Dispatchers.IO) { RemoteStacker.candidates(remote, chosen!!, chosen) } ?: emptyList()
                }
            }) { Text("Remote hosts…") }
            for (host in hosts.orEmpty()) {
                OutlinedButton(enabled = !coordinator.isRunning, onClick = { start(host) }) { Text("Send to ${host.name()}") }
            }
            if (hosts?.isEmpty() == true) Text("No remote target answered at $remote", style = MaterialTheme.typography.bodySmall)
        }
        val log = coordinator.log
        coordinator.currentStage?.let { Text("Running: $it", style = MaterialTheme.typography.bodySmall) }
        if (log.total > 0) {
            LinearProgressIndicator(progress = { log.done.toFloat() / log.total })
            Text("${log.done} of ${log.total} master(s) stacked", style = MaterialTheme.typography.bodySmall)
        }
        log.summary?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        coordinator.lastRun?.let { Text("Last run: $it", style = MaterialTheme.typography.bodySmall) }
        coordinator.statusNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        coordinator.pendingNames?.let { pending ->
            Text("Waiting for a ruling on other OBJECT names: ${pending.decision.others().joinToString()}")
            // Each other name is stacked with the target, as its own group, or left out.
            val rulings = remember(pending) { mutableStateMapOf<String, String>().apply { pending.decision.others().forEach { put(it, "separate") } } }
            for (other in pending.decision.others()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(other, style = MaterialTheme.typography.bodySmall)
                    for ((ruling, label) in listOf("merge" to "with ${pending.name}", "separate" to "own group", "skip" to "leave out")) {
                        FilterChip(selected = rulings[other] == ruling, onClick = { rulings[other] = ruling }, label = { Text(label) })
                    }
                }
            }
            Button(enabled = !coordinator.isRunning, onClick = {
                runCatching {
                    coordinator.ruleNames(pending.folder, ProjectObjectNames(
                        rulings.filterValues { it == "merge" }.mapValues { pending.name },
                        rulings.filterValues { it == "separate" }.keys.toList(),
                        rulings.filterValues { it == "skip" }.keys.toList(),
                    ))
                }.onSuccess { start(null) }.onFailure { coordinator.statusNote = it.message }
            }) { Text("Stack with these rulings") }
        }
        coordinator.pendingReplacement?.let { p ->
            // Ticked thinnings are stacked with what is left; the others keep their current master.
            val anyway = remember(p) { mutableStateListOf<StackUnit>() }
            p.replacements.forEach { thinning ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(thinning.unit in anyway, onCheckedChange = { if (it) anyway.add(thinning.unit) else anyway.remove(thinning.unit) })
                    Text("Asks before replacing: ${thinning.describe()}", style = MaterialTheme.typography.bodySmall)
                }
            }
            Button(enabled = !coordinator.isRunning, onClick = { start(null, StackRunRegistry.Answer(anyway.toSet())) }) { Text("Stack with these answers") }
        }
        when (val sent = coordinator.remoteState) {
            is RunState.Ran -> Text("Remote host took run ${sent.execution.run.rigFolderName}: ${sent.execution.receipt}", style = MaterialTheme.typography.bodySmall)
            is RunState.Failed -> Text("Remote send failed: ${sent.reason}", style = MaterialTheme.typography.bodySmall)
            else -> {}
        }
        for (line in log.lines().filterNot { it.startsWith("log: Running command") }.takeLast(30)) {
            Text(line, style = MaterialTheme.typography.bodySmall)
        }
    } }
}
