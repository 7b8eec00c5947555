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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.app.CrashLogger
import com.taldarix.nightfront.app.ErrorLog
import com.taldarix.nightfront.app.LockFile
import com.taldarix.nightfront.ui.OrganizePage
import com.taldarix.nightfront.ui.SettingsPage
import kotlin.system.exitProcess

/** The settings that the Settings page edits: (setting name, label). */
private val settingFields = listOf(
    AppMessages.ASTROMETRY_API_KEY to "astrometry.net API key",
)

/** The pages of the main window, in tab order. */
private val pages: List<Pair<String, @Composable () -> Unit>> = listOf(
    "Organize" to { OrganizePage() },
    "Settings" to { SettingsPage(settingFields) },
)

fun main() {
    ErrorLog.start(AppVersion.current())
    CrashLogger.install()
    when (val lock = LockFile.instance.tryLock()) {
        is LockFile.LockState.Held -> Unit
        LockFile.LockState.HeldElsewhere -> {
            System.err.println("NightFront is already running.")
            exitProcess(1)
        }
        // The lock file itself could not be used: run without the single-instance guard.
        is LockFile.LockState.Unavailable -> System.err.println("NightFront: ${lock.reason}.")
    }
    application {
        Window(onCloseRequest = ::exitApplication, title = "NightFront") {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    var page by remember { mutableIntStateOf(0) }
                    Column {
                        TabRow(selectedTabIndex = page) {
                            pages.forEachIndexed { index, (title, _) ->
                                Tab(selected = page == index, onClick = { page = index }, text = { Text(title) })
                            }
                        }
                        Box(Modifier.padding(16.dp)) { pages[page].second() }
                    }
                }
            }
        }
    }
}
