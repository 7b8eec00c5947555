/*
 * Starts the desktop program: it starts the error log with the build version, installs the crash
 * logger, then takes a single-instance lock before opening the window. A second copy exits with
 * status 1, while a lock file that cannot be used only prints its reason and startup goes on. The
 * window shows a tab row above the page list, draws the selected page below it, and shows the most
 * recently posted notice in the error colour underneath. The Settings page gets settingFields and
 * a quit callback that ends the application.
 */
package com.taldarix.nightfront

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.app.CrashLogger
import com.taldarix.nightfront.app.ErrorLog
import com.taldarix.nightfront.app.LockFile
import com.taldarix.nightfront.app.Notices
import com.taldarix.nightfront.catalog.SesameResolver
import com.taldarix.nightfront.discovery.ObjectCatalog
import com.taldarix.nightfront.forecast.ForecastSetups
import com.taldarix.nightfront.stacking.TransitEphemerides
import com.taldarix.nightfront.ui.PlanPage
import com.taldarix.nightfront.ui.ProcessingPage
import com.taldarix.nightfront.ui.ProcessingSettings
import com.taldarix.nightfront.stacking.AppSettings
import com.taldarix.nightfront.ui.AnalysisPage
import com.taldarix.nightfront.ui.OrganizePage
import com.taldarix.nightfront.ui.SettingsPage
import com.taldarix.nightfront.ui.SkyPage
import com.taldarix.nightfront.ui.SkySettings
import com.taldarix.nightfront.ui.TargetsPage
import kotlin.system.exitProcess

/** The settings that the Settings page edits: (setting name, label). */
private val settingFields = listOf(
    AppMessages.ASTROMETRY_API_KEY to "astrometry.net API key",
    SkySettings.ASTROMETRY_URL to "astrometry.net service address (default https://nova.astrometry.net)",
    SkySettings.PIXINSIGHT_FOLDER to "PixInsight install folder",
    ProcessingSettings.SIRIL_PROGRAM to "Siril program (default siril-cli)",
    ProcessingSettings.REMOTE_HOST to "Remote stacking host address",
    SkySettings.ASTAP_PROGRAM to "ASTAP program",
    ForecastSetups.URL_SETTING to "Forecast service address",
    SesameResolver.URL_SETTING to "Object-name resolver address",
    ObjectCatalog.URL_SETTING to "Object catalogue server address",
    AppSettings.PROJECTS_ROOT to "Projects root (rig/project folders of FITS subs)",
    AppSettings.OUTPUT_ROOT to "Output root (sub-records.csv)",
    TransitEphemerides.URL_SETTING to "Transit ephemerides address (ExoClock planet list)",
)

/** The pages of the main window, in tab order; [onQuit] ends the program. */
private fun pages(onQuit: () -> Unit): List<Pair<String, @Composable () -> Unit>> = listOf(
    "Plan" to { PlanPage() },
    "Targets" to { TargetsPage() },
    "Analysis" to { AnalysisPage() },
    "Organize" to { OrganizePage() },
    "Sky" to { SkyPage() },
    "Processing" to { ProcessingPage() },
    "Settings" to { SettingsPage(settingFields, onQuit) },
)

fun main() {
    // Logging starts before the lock check, so even a copy that exits at once because another is
    // running has started it.
    ErrorLog.start(AppVersion.current())
    CrashLogger.install()
    // The result picks one of three paths; Held needs no action, and startup simply continues.
    when (val lock = LockFile.instance.tryLock()) {
        is LockFile.LockState.Held -> Unit
        LockFile.LockState.HeldElsewhere -> {
            System.err.println("NightFront is already running.")
            // Exits before application is reached, so the second copy never opens a window.
            exitProcess(1)
        }
        // The lock file itself could not be used: run without the single-instance guard.
        is LockFile.LockState.Unavailable -> System.err.println("NightFront: ${lock.reason}.")
    }
    application {
        // Closing the window ends the whole application, the same as the Settings page's quit
        // callback.
        Window(onCloseRequest = ::exitApplication, rememberWindowState(width = 1200.dp, height = 860.dp), title = "NightFront") {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // remember keeps one page list across recompositions instead of rebuilding the
                    // seven entries each time.
                    val pages = remember { pages(::exitApplication) }
                    // Starts at 0, the Plan tab; only tab clicks change it, and they pass indices
                    // from the page list itself, so pages[page] stays within 0..6.
                    var page by remember { mutableIntStateOf(0) }
                    // Collecting the state flow recomposes this content whenever a notice is
                    // posted, so a new notice appears without any other call.
                    val notices by Notices.posted.collectAsState()
                    Column {
                        TabRow(selectedTabIndex = page) {
                            pages.forEachIndexed { index, (title, _) ->
                                Tab(selected = page == index, onClick = { page = index }, text = { Text(title) })
                            }
                        }
                        // weight(1f) gives the page all the column height left after the tab row
                        // and the notice line; only the selected page's composable runs.
                        Box(Modifier.weight(1f).padding(16.dp)) { pages[page].second() }
                        // Only the newest notice is shown, and nothing is drawn while none has
                        // been posted; its text comes from Notice.toString, so a notice without
                        // its own text reads "Could not save <subject>: <reason>."
                        notices.lastOrNull()?.let {
                            Text(it.toString(), Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }
}
