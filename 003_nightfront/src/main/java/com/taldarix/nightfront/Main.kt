package com.taldarix.nightfront

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.app.CrashLogger
import com.taldarix.nightfront.app.ErrorLog
import com.taldarix.nightfront.app.LockFile
import kotlin.system.exitProcess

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
                    Column(Modifier.padding(16.dp)) {
                        Text("NightFront ${AppVersion.current()}", style = MaterialTheme.typography.headlineSmall)
                        Text("Error log: ${ErrorLog.logFile}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
