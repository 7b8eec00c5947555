package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.ui.FileSaveState

/**
 * Text for the editor-tab save/state status line.
 */
object TabStatusMessages {
    /**
     * The status line for a tab: [formatChangeMessage], or "Not saved to a file yet" when it is
     * absent, followed by a ` • unsaved changes` marker when [fileSaveState] is
     * [FileSaveState.Yes]; for a read-only tab the marker adds that the changes cannot be saved.
     */
    fun unsavedStatusText(
        formatChangeMessage: String?,
        fileSaveState: FileSaveState,
        isReadOnly: Boolean,
    ): String {
        val base = formatChangeMessage ?: "Not saved to a file yet"
        val tag =
            when {
                // Only FileSaveState.Yes adds a marker. Every other state leaves the base text
                // bare, even on a read-only tab.
                fileSaveState != FileSaveState.Yes -> ""
                isReadOnly -> " • unsaved changes, which cannot be saved"
                else -> " • unsaved changes"
            }
        // For example, no message, state Yes and read-only give "Not saved to a file yet • unsaved
        // changes, which cannot be saved".
        return "$base$tag"
    }

    /**
     * The status line for a tab that became read-only because [fileName] was written by a newer
     * NightFront.
     */
    fun readOnlyMessage(fileName: String): String = "Not saved — $fileName was written by a newer NightFront, so this tab is now read-only"
}
