package com.taldarix.nightfront.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.app.SiteEntryConfig
import com.taldarix.nightfront.astro.Ephemeris
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.stacking.AnalysisFormat
import com.taldarix.nightfront.stacking.CaseMode
import com.taldarix.nightfront.stacking.PlanSummary
import com.taldarix.nightfront.stacking.DialogText
import com.taldarix.nightfront.stacking.NameUniquifier
import com.taldarix.nightfront.stacking.copyPlanAfter
import com.taldarix.nightfront.stacking.copyTableAfter
import java.util.Locale

/** A text field whose text stays as typed; [onText] gets every change. */
@Composable
private fun SiteField(label: String, value: String, width: Int, resetKey: Any, onText: (String) -> Unit) {
    // Re-seeded only when the file is read or written, so that "48." is not turned into "48.0" while typed.
    var text by remember(resetKey) { mutableStateOf(value) }
    OutlinedTextField(text, { text = it; onText(it) }, Modifier.width(width.dp), label = { Text(label) }, singleLine = true)
}

/**
 * Saves [doc]; when another writer changed the file since it was read, returns the disk's config and
 * the summary of its site changes instead, for [SaveConflictDialog].
 */
fun saveChecked(doc: TargetsFile): Pair<SessionConfig, String>? {
    val (disk, snapshot) = doc.readDisk()
    if (snapshot.fingerprint == doc.snapshot.fingerprint) {
        doc.save()
        return null
    }
    return disk to (DialogText.changeSummary(doc.siteChangesOnDisk(disk, snapshot)) ?: "The file was changed on disk since this tab loaded it.")
}

/** Merges this tab's site edits into the disk's sites (the rest is this tab's), overwrites, or cancels. */
@Composable
fun SaveConflictDialog(doc: TargetsFile, conflict: Pair<SessionConfig, String>, onDone: () -> Unit) {
    val (disk, summary) = conflict
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("The file changed on disk") },
        text = { Text(summary) },
        confirmButton = {
            Button(onClick = {
                runCatching { doc.write(doc.config.copy(sites = doc.mergedSites(disk))) }
                    .onSuccess { doc.message = "Merged this tab's site edits into ${doc.file.name}" }
                    .onFailure { doc.message = "Saving failed: ${it.message}" }
                onDone()
            }) { Text("Merge my site edits") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = { runCatching { doc.save() }.onFailure { doc.message = "Saving failed: ${it.message}" }; onDone() }) { Text("Overwrite") }
                TextButton(onClick = onDone) { Text("Cancel") }
            }
        },
    )
}

/** The config's site entries, edited here (saving merges them when the file changed on disk), and its filter plans and moon tables, each copied below itself. */
@Composable
fun SitesSection(doc: TargetsFile) {
    val sites = doc.config.sites.orEmpty()
    fun editSite(i: Int, what: String, change: (SiteEntryConfig) -> SiteEntryConfig) =
        doc.edit(what) { c -> c.copy(sites = c.sites.orEmpty().mapIndexed { k, e -> if (k == i) change(e) else e }) }
    fun editPlace(i: Int, what: String, change: (LocationConfig) -> LocationConfig) = editSite(i, what) { e ->
        val home = e.location ?: doc.config.site.let { LocationConfig(e.displayName ?: it.name, it.latitude, it.longitude, it.elevationM, it.timezone) }
        e.copy(location = change(home))
    }

    Text(DialogText.siteLocationLabel(sites.joinToString(", ") { TargetsFile.siteName(it) }.ifEmpty { "no sites" }), style = MaterialTheme.typography.titleMedium)
    sites.forEachIndexed { i, e ->
        val place = e.location
        val key = doc.snapshot.fingerprint + i
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            SiteField("Name", TargetsFile.siteName(e), 150, key) { v ->
                editSite(i, "Site renamed") { it.copy(displayName = v.ifBlank { null }, location = it.location?.copy(displayName = v)) }
            }
            SiteField("Latitude", place?.latitude?.toString() ?: "", 100, key) { v -> v.toDoubleOrNull()?.let { x -> editPlace(i, "Site latitude") { it.copy(latitude = x) } } }
            SiteField("Longitude", place?.longitude?.toString() ?: "", 100, key) { v -> v.toDoubleOrNull()?.let { x -> editPlace(i, "Site longitude") { it.copy(longitude = x) } } }
            SiteField("Elevation m", place?.elevationM?.toString() ?: "", 120, key) { v -> editPlace(i, "Site elevation") { it.copy(elevationM = v.toDoubleOrNull()) } }
            SiteField("Time zone", place?.timezoneId ?: "", 160, key) { v -> editPlace(i, "Site time zone") { it.copy(timezoneId = v.ifBlank { null }) } }
            SiteField("Horizon", e.horizon ?: "", 130, key) { v -> editSite(i, "Site horizon") { it.copy(horizon = v.ifBlank { null }) } }
            SiteField("Limiting mag", e.limitingMagnitude?.toString() ?: "", 130, key) { v -> editSite(i, "Site limiting magnitude") { it.copy(limitingMagnitude = v.toDoubleOrNull()) } }
            place?.let { Text(DialogText.formatLatitude(it.latitude) + " " + DialogText.formatLongitude(it.longitude), style = MaterialTheme.typography.bodySmall) }
        }
    }
    OutlinedButton(onClick = {
        doc.edit("Added a site") { c ->
            val name = NameUniquifier.uniquify("Site", c.sites.orEmpty().map { TargetsFile.siteName(it) }, CaseMode.IGNORE_CASE)
            c.copy(sites = c.sites.orEmpty() + SiteEntryConfig(LocationConfig(name, c.site.latitude, c.site.longitude, c.site.elevationM, c.site.timezone), name))
        }
    }) { Text("+ Add site") }

    val plans = doc.config.filterPlans.orEmpty()
    val tables = doc.config.moonTables.orEmpty()
    if (plans.isNotEmpty() || tables.isNotEmpty()) Text("Moon", style = MaterialTheme.typography.titleMedium)
    plans.forEachIndexed { i, p ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${p.name}: separation %.0f°, width %.1f d, Moon age ≥ %.1f d, Moon %.0f°–%.0f°; %s".format(
                    Locale.ROOT, p.separation, p.width, p.minMoonAge, p.minAltitude, p.maxAltitude, p.profileFilters.joinToString(", ").ifEmpty { "no filters" },
                ),
                Modifier.width(620.dp),
            )
            TextButton(onClick = { doc.edit("Copied ${p.name}") { c -> c.copy(filterPlans = c.filterPlans.orEmpty().toMutableList().also { copyPlanAfter(it, i) }) } }) { Text("Copy below") }
        }
    }
    tables.forEachIndexed { i, t ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Moon table ${t.name}: ${t.entries.size} entries", Modifier.width(620.dp))
            TextButton(onClick = { doc.edit("Copied ${t.name}") { c -> c.copy(moonTables = c.moonTables.orEmpty().toMutableList().also { copyTableAfter(it, i) }) } }) { Text("Copy below") }
        }
    }
    if (plans.isNotEmpty() || tables.isNotEmpty()) {
        // A moon table plans the filters of the filter plan of its name; the curve covers the rest.
        val places = tables.map { t -> PlanSummary.Place(doc.config.site.name, plans.filter { it.name == t.name }.flatMap { it.profileFilters }) }
        val filters = doc.config.targets.flatMap { t -> t.filters.map { it.filter.value } }.distinct().ifEmpty { null }
        val settings = AnalysisFormat.CurveSettings(filters, false, places.flatMap { it.boundFilters }.toSet())
        val site = Location(doc.config.site.latitude, doc.config.site.longitude)
        val moonAltitude = Ephemeris.moonAltitude(site, System.currentTimeMillis() / 1000)
        for (p in plans) {
            Text(p.name + " " + PlanSummary.curveTitle(p.separation, p.width, moonAltitude, p.moonLimit, p.profileFilters.size), style = MaterialTheme.typography.bodySmall)
        }
        for (line in PlanSummary.describeScope(places, settings) + listOfNotNull(PlanSummary.moonTableNote(places))) {
            Text(line, style = MaterialTheme.typography.bodySmall)
        }
    }

}
