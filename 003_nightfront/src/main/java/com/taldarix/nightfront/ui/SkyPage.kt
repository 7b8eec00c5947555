package com.taldarix.nightfront.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.processing.RunLock
import com.taldarix.nightfront.skymap.AstapSolver
import com.taldarix.nightfront.skymap.AstrometryClient
import com.taldarix.nightfront.skymap.OnlineResult
import com.taldarix.nightfront.skymap.OnlineSolveRequest
import com.taldarix.nightfront.skymap.PixInsightJob
import com.taldarix.nightfront.skymap.PixInsightSolver
import com.taldarix.nightfront.skymap.SolveContext
import com.taldarix.nightfront.skymap.SolveControl
import com.taldarix.nightfront.skymap.SolveJob
import com.taldarix.nightfront.skymap.SolveOutcome
import com.taldarix.nightfront.skymap.SolveResult
import com.taldarix.nightfront.skymap.TanWcs
import java.io.File
import java.nio.file.Path
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The settings of the plate solvers, edited on the Settings page. */
object SkySettings {
    const val ASTROMETRY_URL = "astrometry.baseUrl"
    const val PIXINSIGHT_FOLDER = "pixinsight.install"
    const val ASTAP_PROGRAM = "astap.program"

    fun astrometryUrl(): String = AppMessages.setting(ASTROMETRY_URL) ?: "https://nova.astrometry.net"
}

internal val pixInsight = PixInsightSolver(
    pathProvider = { AppMessages.setting(SkySettings.PIXINSIGHT_FOLDER)?.let { Path.of(it) } },
    runGate = { name, body -> RunLock.tryRun(name, body) },
    lockHolder = { RunLock.holder },
    runContext = liveEngines(),
    runLabel = "Sky page",
)

/** The Sky page: the gallery, or one image file solved on its own. */
@Composable
fun SkyPage() {
    var single by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row {
            TextButton(enabled = single, onClick = { single = false }) { Text("Gallery") }
            TextButton(enabled = !single, onClick = { single = true }) { Text("Solve a file") }
        }
        if (single) SolveFilePane() else SkyGalleryPane()
    }
}

/** Plate-solves an image file with astrometry.net, PixInsight or ASTAP and shows the answer with its trace. */
@Composable
private fun SolveFilePane() {
    var file by remember { mutableStateOf<File?>(null) }
    var scale by remember { mutableStateOf("") }
    var ra by remember { mutableStateOf("") }
    var dec by remember { mutableStateOf("") }
    var running by remember { mutableStateOf<(() -> Unit)?>(null) }
    var report by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    fun run(name: String, cancel: () -> Unit, solve: () -> String) {
        running = cancel
        report = "$name…"
        scope.launch {
            report = withContext(Dispatchers.IO) { runCatching(solve).getOrElse { "$name failed: $it" } }
            running = null
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { chooseFile("Image to solve", file) { file = it } }) { Text("Choose image…") }
            Text(file?.path ?: "No image chosen")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(scale, { scale = it }, label = { Text("Scale (″/px)") }, singleLine = true, modifier = Modifier.width(160.dp))
            OutlinedTextField(ra, { ra = it }, label = { Text("RA (°)") }, singleLine = true, modifier = Modifier.width(160.dp))
            OutlinedTextField(dec, { dec = it }, label = { Text("Dec (°)") }, singleLine = true, modifier = Modifier.width(160.dp))
        }
        val image = file?.toPath()
        val idle = image != null && running == null
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = idle, onClick = {
                val context = SolveControl()
                run("astrometry.net", context::cancel) {
                    val client = AstrometryClient(AppMessages.preferences().astrometryNet()?.apiKey(), SkySettings.astrometryUrl())
                    val result = client.solve(OnlineSolveRequest(image!!, scale.toDoubleOrNull(), ra.toDoubleOrNull(), dec.toDoubleOrNull()), context)
                    when (result) {
                        is OnlineResult.Solved -> "Solved at astrometry.net: ${describe(result.value)}" + if (result.flipped) " (mirrored)" else ""
                        is OnlineResult.NoKey -> "astrometry.net is not configured: ${result.message}."
                        is OnlineResult.Failed -> "astrometry.net failed (${result.code}): ${result.message}"
                    } + "\n\n" + context.trace.getTrace()
                }
            }) { Text("Solve at astrometry.net") }
            Button(enabled = idle, onClick = {
                val context = SolveContext()
                run("PixInsight", context::cancel) {
                    val size = ImageIO.read(image!!.toFile())?.let { it.width to it.height } ?: (0 to 0)
                    val id = image.fileName.toString().replace(Regex("[^A-Za-z0-9._-]"), "_").take(128)
                    val job = PixInsightJob(id, image, size.first, size.second, scale.toDoubleOrNull(), ra.toDoubleOrNull(), dec.toDoubleOrNull())
                    when (val outcome = pixInsight.solve(job, context)) {
                        is SolveOutcome.Solved -> "Solved with PixInsight: ${describe(outcome.solution)}" +
                            (if (outcome.blind) ", blind" else "") + (outcome.solverName?.let { ", ImageSolver $it" } ?: "")
                        is SolveOutcome.NotRun -> outcome.line
                        is SolveOutcome.Failed -> outcome.message
                    } + "\n\n" + context.trace.getTrace()
                }
            }) { Text("Solve with PixInsight") }
            Button(enabled = idle, onClick = {
                val context = SolveContext()
                run("ASTAP", context::cancel) {
                    val program = AppMessages.setting(SkySettings.ASTAP_PROGRAM)
                    val hints = listOf(scale, ra, dec).map { it.toDoubleOrNull() }
                    when {
                        program == null -> "ASTAP is not set up (Settings › ASTAP program)."
                        hints.any { it == null } -> "ASTAP needs the scale, RA and Dec hints."
                        else -> when (val result = AstapSolver(Path.of(program)).solve(SolveJob(image!!.fileName.toString(), image, hints[0]!!, hints[1]!!, hints[2]!!), context)) {
                            is SolveResult.Solved -> "Solved with ASTAP: ${describe(result.value)}"
                            is SolveResult.Failed -> "ASTAP failed (${result.code}): ${result.message}"
                            is SolveResult.Unavailable -> "ASTAP was not tried (${result.code}): ${result.message}"
                        } + "\n\n" + context.trace.getTrace()
                    }
                }
            }) { Text("Solve with ASTAP") }
            OutlinedButton(enabled = running != null, onClick = { running?.invoke() }) { Text("Cancel") }
        }
        SelectionContainer(Modifier.verticalScroll(rememberScrollState())) { Text(report) }
    }
}

/** Centre, scale and size of a solution. */
private fun describe(wcs: TanWcs): String {
    val centre = wcs.pixelToSky((wcs.width + 1) / 2.0, (wcs.height + 1) / 2.0)
    return String.format(Locale.ROOT, "centre RA %.5f°, Dec %.5f°, %.3f″/px, %d×%d px",
        centre?.ra ?: Double.NaN, centre?.dec ?: Double.NaN, wcs.scale, wcs.width, wcs.height)
}
