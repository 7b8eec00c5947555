/*
 * Shows a window that fetches object catalogues and searches them for targets suited to the
 * session's rig and site tonight. Fetching runs on the IO dispatcher and then updates the shared
 * DiscoveryState flag. Searching resolves the site, works out tonight's dark window and runs
 * TargetSearch on the default dispatcher, with DiscoveryState.isSearching raised around it so the
 * button stays disabled while a search runs. Results are listed with their hours up, peak altitude
 * and value, and each row hands its target to the caller's frame, AstroBin and planned-list
 * callbacks.
 */
package com.taldarix.nightfront.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.app.observingNightDate
import com.taldarix.nightfront.app.resolveSite
import com.taldarix.nightfront.astro.NightClock
import com.taldarix.nightfront.discovery.ObjectCatalog
import com.taldarix.nightfront.discovery.TargetSearch
import com.taldarix.nightfront.model.CatalogTarget
import com.taldarix.nightfront.ui.components.DiscoveryWindowSingletons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The Discovery window: fetch the object catalogues once, then search them offline for the objects
 * that fit the rig's field and rise high enough tonight at the config's site.
 */
@Composable
fun DiscoveryWindow(
    config: SessionConfig,
    onClose: () -> Unit,
    onFrame: (CatalogTarget) -> Unit,
    onAstroBin: (CatalogTarget) -> Unit,
    onAddPlanned: (CatalogTarget) -> Unit,
) = Window(onCloseRequest = onClose, rememberWindowState(width = 760.dp, height = 720.dp), title = "Discover Targets") {
    val scope = rememberCoroutineScope()
    // Field of view as width and height in degrees; null when the config has no optics or sensor,
    // which disables the search and shows the missing-field note.
    val field = config.optics?.sensor?.let { it.widthDegrees to it.heightDegrees }
    var name by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<TargetSearch.Found>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        scope.launch {
                            message = withContext(Dispatchers.IO) {
                                // The fetched count or the error's message becomes the status
                                // line; the catalogue flag is read again after either outcome.
                                runCatching { "Fetched ${ObjectCatalog.fetch()} objects." }.getOrElse { it.message ?: it.javaClass.simpleName }
                            }
                            DiscoveryState.hasCatalogs = ObjectCatalog.isFetched()
                        }
                    }, content = DiscoveryWindowSingletons.fetchCatalogsLabel)
                    // The flag is raised before launching, so the button disables at once and a
                    // second click cannot start another search.
                    Button(onClick = {
                        DiscoveryState.isSearching = true
                        scope.launch {
                            found = withContext(Dispatchers.Default) {
                                val site = resolveSite(config, null, null)
                                // The night date and the dark window both use the config's
                                // darkness setting, so the search covers only the dark hours of
                                // the observing night at the site.
                                val dark = NightClock.darkWindow(observingNightDate(site.location, config.site.darkness), site.location, config.site.darkness)
                                // field!! relies on the button being enabled only when field is
                                // non-null; the typed name is passed through so that a search can
                                // be narrowed by name.
                                TargetSearch.search(ObjectCatalog.load(), site.location, dark, field!!, config.minAltitude, name)
                            }
                            // The altitude is truncated, not rounded: a minimum of 29.9 shows as
                            // 29°.
                            message = "${found.size} objects fit the field and rise above ${config.minAltitude.toInt()}° tonight."
                            DiscoveryState.isSearching = false
                        }
                    }, enabled = DiscoveryState.hasCatalogs && field != null && !DiscoveryState.isSearching,
                        content = DiscoveryWindowSingletons.searchButtonContent)
                }
                if (!DiscoveryState.hasCatalogs) DiscoveryWindowSingletons.fetchCatalogsHint()
                if (field == null) DiscoveryWindowSingletons.rigFieldMissingNote()
                DiscoveryWindowSingletons.noWeatherNote()
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Whole sky clears only the name; Clear also empties the results but leaves
                    // the last status message.
                    TextButton(onClick = { name = "" }, enabled = name.isNotBlank(), content = DiscoveryWindowSingletons.wholeSkyLabel)
                    OutlinedTextField(name, { name = it }, label = DiscoveryWindowSingletons.narrowByNameLabel, singleLine = true)
                    TextButton(onClick = { name = ""; found = emptyList() }, content = DiscoveryWindowSingletons.clearLabel)
                }
                message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                for (result in found) {
                    val t = result.target
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(t.name + (t.commonName?.let { " · $it" } ?: ""), Modifier.width(260.dp))
                        // Locale.ROOT keeps a decimal point in any locale: 4.46 hours, 61.7° and a
                        // value of 1.23 show as "4.5 h up, max 62°, value 1.2".
                        Text(
                            String.format(Locale.ROOT, "%.1f h up, max %.0f°, value %.1f", result.hoursUp, result.maxAltitudeDeg, result.value),
                            Modifier.width(230.dp), style = MaterialTheme.typography.bodySmall,
                        )
                        // Each action hands this row's catalogue target to the matching callback.
                        TextButton(onClick = { onFrame(t) }, content = DiscoveryWindowSingletons.frameLabel)
                        TextButton(onClick = { onAstroBin(t) }, content = DiscoveryWindowSingletons.astroBinLabel)
                        TextButton(onClick = { onAddPlanned(t) }, content = DiscoveryWindowSingletons.addPlannedLabel)
                    }
                }
                // The explanation of the value column appears only once there are results.
                if (found.isNotEmpty()) DiscoveryWindowSingletons.valueNote()
            }
        }
    }
}
