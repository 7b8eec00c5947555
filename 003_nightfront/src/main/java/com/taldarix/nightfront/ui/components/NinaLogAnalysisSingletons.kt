package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels for the buttons and quick-date choices of the log-analysis views. Each label is a
 * single shared composable lambda, so recompositions reuse it instead of allocating a new one
 * per call.
 */
internal object NinaLogAnalysisSingletons {
    /**
     * Each label is held in a val, so every read returns the same lambda instance. Making these
     * functions or getters would create a new lambda on each call.
     */
    val analyzeFilesButton: @Composable RowScope.() -> Unit = {
        Text(text = "Analyze these files")
    }

    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    val chooseFilesButton: @Composable RowScope.() -> Unit = {
        Text(text = "Choose files…")
    }

    val chooseFolderButton: @Composable RowScope.() -> Unit = {
        Text(text = "Choose folder…")
    }

    val clearButton: @Composable RowScope.() -> Unit = {
        Text(text = "Clear")
    }

    /**
     * Unlike the row labels, this and the next label take no RowScope receiver, so they fit a slot
     * that expects a plain composable.
     */
    val lastNightButton: @Composable () -> Unit = {
        Text(text = "Last night")
    }

    val allNightsButton: @Composable () -> Unit = {
        Text(text = "All nights")
    }

    val seeReportButton: @Composable RowScope.() -> Unit = {
        Text(text = "See Report ›")
    }

    val showInFolderButton: @Composable RowScope.() -> Unit = {
        Text(text = "Show in Folder")
    }

    val copyButton: @Composable RowScope.() -> Unit = {
        Text(text = "Copy")
    }
}
