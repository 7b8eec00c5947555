/*
 * Edits one "visit" reservation for a named moving target. The dialog starts from the target's
 * saved reservation when it can be parsed, and from a blank default otherwise. Each recomposition
 * checks the edited visit against the night's dark time, the other reservations on record, the
 * known moving targets and the configured filter names. A second computation searches the dark
 * time for stretches where the object stands high enough and offers the one nearest its meridian
 * passage. Reserve can be pressed only when the check accepts the visit; it then swaps the
 * reservation into the document, tries to save, and closes.
 */
package com.taldarix.nightfront.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.ResolvedSite
import com.taldarix.nightfront.app.observingNightDate
import com.taldarix.nightfront.app.resolveSite
import com.taldarix.nightfront.astro.Ephemeris
import com.taldarix.nightfront.astro.Night
import com.taldarix.nightfront.model.zoneIdFor
import com.taldarix.nightfront.stacking.ExposurePlanner
import com.taldarix.nightfront.stacking.ExposureRow
import com.taldarix.nightfront.stacking.PrinterReservation
import com.taldarix.nightfront.stacking.VisitCheckResult
import com.taldarix.nightfront.stacking.VisitReservation
import com.taldarix.nightfront.stacking.VisitTiming
import com.taldarix.nightfront.targets.VisitReserveDialogSingletons
import java.time.Instant
import java.time.ZoneId
import kotlin.math.asin

/** The saved visit [r] as the dialog edits it, on the site's observing night of its start. */
internal fun savedVisit(r: ReservationConfig, site: ResolvedSite, zone: ZoneId): VisitReservation? =
    ExposurePlanner.fromReservation(r, zone) { observingNightDate(site.location, site.criteria.darkness, it / 1000) }

/**
 * "Reserve a visit…" of the comet or asteroid [targetName]: the rig, night, times and exposure rows,
 * checked by [ExposurePlanner] against the night and the config's other reservations, with the nearest
 * window in which the object stands high enough; the reservation is written to the config.
 */
@Composable
fun VisitReserveDialog(doc: TargetsFile, targetName: String, onClose: () -> Unit) {
    val config = doc.config
    // An unknown target name closes the dialog during composition and draws nothing.
    val target = config.targets.firstOrNull { it.name == targetName } ?: return onClose()
    // Keyed on config.site, so the site is resolved again only when the site settings change.
    val site = remember(config.site) { resolveSite(config, null, null) }
    val zone = site.zone ?: zoneIdFor(site.location)
    // Pairs the stored ReservationConfig with its parsed form. The first reservation of kind
    // "visit" with this name is used. If parsing fails, saved is null and the dialog starts blank.
    // It is keyed only on targetName, so config edits made while the dialog is open do not refresh
    // it.
    val saved = remember(targetName) {
        config.reservations.orEmpty().firstOrNull { it.kind == "visit" && it.name == targetName }
            ?.let { r -> savedVisit(r, site, zone)?.let { r to it } }
    }
    // The blank default takes the first printerId found on any reservation, or "rig" when none has
    // one. Its night is the current observing night.
    var visit by remember(targetName) {
        mutableStateOf(
            saved?.second ?: VisitReservation(
                printerId = config.reservations.orEmpty().firstNotNullOfOrNull { it.printerId } ?: "rig",
                targetId = targetName, hostDate = observingNightDate(site.location, site.criteria.darkness),
                localStart = "", localEnd = "", minuteEpochUtc = false, rows = emptyList(), maxAirmass = "",
                filters = "", sourceStartMs = null, sourceEndMs = null,
            ),
        )
    }
    // Recomputed whenever the night arrows change hostDate.
    val night = remember(visit.hostDate, site) { Night.of(visit.hostDate, site.location, site.criteria.darkness) }
    // The saved reservation is excluded by identity so the visit is not checked against itself.
    // Entries with an unparsable start or end, or with no printerId, are skipped.
    val others = config.reservations.orEmpty().filter { it !== saved?.first }.mapNotNull { r ->
        val start = VisitTiming.parseEpoch(r.start) ?: return@mapNotNull null
        val end = VisitTiming.parseEpoch(r.end) ?: return@mapNotNull null
        // Times are divided by 1000 into the same unit as the check's interval, which Reserve
        // later reads as epoch seconds.
        PrinterReservation(r.printerId ?: return@mapNotNull null, start / 1000, end / 1000)
    }
    // Not remembered, so every keystroke revalidates. The printer set holds only the visit's own
    // printer. The filter names are passed as null rather than an empty set when the config
    // defines none.
    val check = ExposurePlanner.validateReservation(
        visit, night.darkRange, zone, setOf(visit.printerId), config.targets.filter { it.movingTarget != null }.map { it.name }.toSet(),
        others, config.filterDefinitions.map { it.name }.toSet().ifEmpty { null },
    )
    // The nearest two hours around the object's meridian passage in which it stands above the airmass limit.
    val suggestion = remember(visit.hostDate, visit.maxAirmass, target.movingTarget) {
        val orbit = target.movingTarget?.orbit ?: return@remember null
        val dark = night.darkRange ?: return@remember null
        // Turns the airmass limit into a minimum altitude, asin(1/X) in degrees. For example,
        // airmass 2 gives asin(0.5) = 30°. A blank or unparsable limit gives 0°.
        val lowest = ExposurePlanner.parseAirmass(visit.maxAirmass)?.let { Math.toDegrees(asin(1 / it)) } ?: 0.0
        // The stricter of the airmass altitude and the target's own minimum altitude, which falls
        // back to the config-wide minimum.
        val floor = maxOf(lowest, target.minAltitude ?: config.minAltitude)
        fun altitude(t: Long) = orbit.position(t).let { Ephemeris.altitude(it.raDeg, it.decDeg, site.location, t) }
        // Samples the dark range in steps of 300 and groups consecutive samples that clear the
        // altitude floor.
        val runs = ExposurePlanner.contiguousRuns(dark, 300) { altitude(it) >= floor }
        // Starts at the middle of the dark range. The function below is the local hour angle
        // wrapped into [-180, 180), which is zero at meridian passage. For example, a sidereal
        // angle plus longitude minus RA of 350 gives (350 + 540) mod 360 − 180 = −10.
        val apex = ExposurePlanner.refineTime((dark.first + dark.last) / 2) { t ->
            val ra = orbit.position(t).raDeg
            (Ephemeris.siderealDeg(t) + site.location.longitude - ra + 540.0).mod(360.0) - 180.0
        }
        // The run nearest the passage, formatted as a start/end text pair in the site zone. It is
        // null when no run exists, which selects the "No visible window" text.
        ExposurePlanner.pickNearestWindow(runs, apex)?.let { ExposurePlanner.formatRange(it, zone) }
    }

    // Turning off the platform width lets the Surface's fixed 1000 dp width apply.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.width(1000.dp), shape = MaterialTheme.shapes.medium) {
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Reserve a visit of ${target.label ?: targetName} (times in $zone)", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    // Moving the night re-keys the night and the suggestion, but leaves the typed
                    // start and end text as it is.
                    IconButton(onClick = { visit = visit.copy(hostDate = visit.hostDate.minusDays(1)) }, content = VisitReserveDialogSingletons.previousContent)
                    Text("Night of ${visit.hostDate}")
                    IconButton(onClick = { visit = visit.copy(hostDate = visit.hostDate.plusDays(1)) }, content = VisitReserveDialogSingletons.nextContent)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(visit.printerId, { visit = visit.copy(printerId = it) }, Modifier.width(160.dp), label = { Text("Imaging system") }, singleLine = true)
                    OutlinedTextField(visit.localStart, { visit = visit.copy(localStart = it) }, Modifier.width(200.dp), label = { Text("Start") }, placeholder = { Text("yyyy-MM-dd HH:mm") }, singleLine = true)
                    OutlinedTextField(visit.localEnd, { visit = visit.copy(localEnd = it) }, Modifier.width(200.dp), label = { Text("End") }, placeholder = { Text("yyyy-MM-dd HH:mm") }, singleLine = true)
                    OutlinedTextField(visit.maxAirmass, { visit = visit.copy(maxAirmass = it) }, Modifier.width(150.dp),
                        label = VisitReserveDialogSingletons.maxAirmassLabel, placeholder = VisitReserveDialogSingletons.maxAirmassPlaceholder, singleLine = true)
                }
                Text(
                    suggestion?.let { (start, end) -> "Nearest visible window: $start – $end" }
                        ?: "No visible window of the object in this night's dark time.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The offer to copy the suggested window appears only while the fields do not
                // already match it.
                suggestion?.let { (start, end) ->
                    if (!ExposurePlanner.matchesFormatted(true, visit.localStart, visit.localEnd, start to end)) {
                        TextButton(onClick = { visit = visit.copy(localStart = start, localEnd = end) }) { Text("Use this window") }
                    }
                }
                visit.rows.forEachIndexed { i, row ->
                    fun set(r: ExposureRow) { visit = visit.copy(rows = visit.rows.mapIndexed { k, old -> if (k == i) r else old }) }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${i + 1}.")
                        OutlinedTextField(row.filter, { set(row.copy(filter = it)) }, Modifier.width(80.dp), label = { Text("Filter") }, singleLine = true)
                        OutlinedTextField(row.exposure, { set(row.copy(exposure = it)) }, Modifier.width(120.dp), label = { Text("Exposure s") }, singleLine = true)
                        OutlinedTextField(row.count, { set(row.copy(count = it)) }, Modifier.width(80.dp), label = { Text("Count") }, singleLine = true)
                        OutlinedTextField(row.gain, { set(row.copy(gain = it)) }, Modifier.width(80.dp), label = { Text("Gain") }, singleLine = true)
                        OutlinedTextField(row.offset, { set(row.copy(offset = it)) }, Modifier.width(80.dp), label = { Text("Offset") }, singleLine = true)
                        OutlinedTextField(row.ditherEvery, { set(row.copy(ditherEvery = it)) }, Modifier.width(120.dp), label = { Text("Dither every") }, singleLine = true)
                        OutlinedTextField(row.binning, { set(row.copy(binning = it)) }, Modifier.width(90.dp), label = { Text("Binning") }, singleLine = true)
                        // Removes the row at index i.
                        Button(onClick = { visit = visit.copy(rows = visit.rows.filterIndexed { k, _ -> k != i }) },
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                            content = VisitReserveDialogSingletons.closeContent)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Appends a row with fixed starting values.
                    OutlinedButton(onClick = { visit = visit.copy(rows = visit.rows + ExposureRow("L", "60", "10", "0", "0", "1", "1x1")) },
                        content = VisitReserveDialogSingletons.addExposureContent)
                    // Replaces all rows with the target's own filter plan, forcing at least 1
                    // frame per row. The button is disabled when the target has no filters.
                    OutlinedButton(enabled = target.filters.isNotEmpty(), onClick = {
                        visit = visit.copy(rows = target.filters.map {
                            ExposureRow(it.filter.value, it.exposureSeconds.toString(), it.frames.coerceAtLeast(1).toString(), it.gain.toString(),
                                it.offset.toString(), it.ditherFrequency.toString(), "1x1")
                        })
                    }, content = VisitReserveDialogSingletons.useObjectRowsContent)
                }
                // Warns when the edited rows differ from the exposures stored on the saved
                // reservation.
                if (saved != null && ExposurePlanner.configsChanged(saved.first.exposures, visit.rows)) {
                    Text("The exposure rows differ from the saved reservation's.", style = MaterialTheme.typography.bodySmall)
                }
                when (check) {
                    is VisitCheckResult.RejectedVisit -> Text(check.error.message, color = MaterialTheme.colorScheme.error)
                    is VisitCheckResult.AcceptedVisit -> Text(
                        "The visit fits: ${VisitTiming.formatMinute(check.interval.first * 1000, zone)} – ${VisitTiming.formatMinute(check.interval.last * 1000, zone)}",
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button is enabled only for AcceptedVisit, so the cast below matches what
                    // the check returned.
                    Button(enabled = check is VisitCheckResult.AcceptedVisit, onClick = {
                        val interval = (check as VisitCheckResult.AcceptedVisit).interval
                        val reservation = ReservationConfig(
                            id = saved?.first?.id ?: "visit-$targetName-${interval.first}", kind = "visit", name = targetName,
                            start = Instant.ofEpochSecond(interval.first).toString(), end = Instant.ofEpochSecond(interval.last).toString(),
                            printerId = visit.printerId.trim(), exposures = ExposurePlanner.toExposureConfigs(visit),
                            maxAirmass = ExposurePlanner.parseAirmassKeeping(visit.maxAirmass, saved?.first?.maxAirmass),
                            filters = visit.filters.ifBlank { null },
                        )
                        doc.edit("Reserved a visit of $targetName") { c ->
                            c.copy(reservations = c.reservations.orEmpty().filter { it != saved?.first } + reservation)
                        }
                        runCatching {
                            // A non-null result from saveChecked leaves a merge message. An
                            // exception leaves a failure message instead. The dialog closes in
                            // either case.
                            if (saveChecked(doc) != null) doc.message = "Reserved a visit of $targetName; the file changed on disk: Save merges"
                        }.onFailure { doc.message = "Saving failed: ${it.message}" }
                        onClose()
                    }) { Text("Reserve") }
                    // Closes without editing the document.
                    TextButton(onClick = onClose, content = VisitReserveDialogSingletons.cancelContent)
                }
            }
        }
    }
}
