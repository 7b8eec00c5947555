package com.taldarix.nightfront.targets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for the static text labels of the analysis screen.
 */
object AnalysisScreenSingletons {
    val clearTableLabel: @Composable RowScope.() -> Unit = {
        Text("Clear table")
    }

    val applyTableLabel: @Composable RowScope.() -> Unit = {
        Text("Apply table")
    }

    /**
     * Unlike the other labels, this one has no RowScope receiver, so it fills a plain composable slot.
     */
    val forecastSourceHeader: @Composable () -> Unit = {
        Text("By forecast source", style = MaterialTheme.typography.titleSmall)
    }

    val showInFolderLabel: @Composable RowScope.() -> Unit = {
        Text("Show in Folder")
    }

    val copyLabel: @Composable RowScope.() -> Unit = {
        Text("Copy")
    }
}
