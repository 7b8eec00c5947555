package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Every property is built once, when the object is first used, and then shared by all callers. All
 * seventeen follow the same layout, so a change to one shape usually belongs in all of them.
 */
object MoveDialogLambdas {

    val moveToAnotherComputerLabel: @Composable RowScope.() -> Unit = {
        Text("Move to another computer…")
    }

    val importBundleLabel: @Composable RowScope.() -> Unit = {
        Text("Import a bundle…")
    }

    val closeMarkLabel: @Composable RowScope.() -> Unit = {
        Text("✕")
    }

    val exportEllipsisLabel: @Composable RowScope.() -> Unit = {
        Text("Export…")
    }

    val importEllipsisLabel: @Composable RowScope.() -> Unit = {
        Text("Import…")
    }

    /**
     * Four properties render "Close" and two render "Cancel"; each serves its own place in the dialog.
     */
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val leaveGalleryOutLabel: @Composable RowScope.() -> Unit = {
        Text("Leave the gallery out; I will copy its folder myself")
    }

    /**
     * This is the only property with no scope parameter: it fills a plain slot (a text field's label).
     */
    val saveAsTitle: @Composable () -> Unit = {
        Text("Save as")
    }

    val chooseWhereToSaveLabel: @Composable RowScope.() -> Unit = {
        Text("Choose where to save…")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val secondCloseLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val thirdCloseLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val exportLabel: @Composable RowScope.() -> Unit = {
        Text("Export")
    }

    val fourthCloseLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val quitLabel: @Composable RowScope.() -> Unit = {
        Text("Quit NightFront")
    }

    /**
     * Same text as cancelLabel, for the import step.
     */
    val secondCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val backLabel: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
