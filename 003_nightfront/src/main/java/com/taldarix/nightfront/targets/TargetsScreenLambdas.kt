/*
 * Holds the fixed text and layout pieces for the targets screen as composable lambdas stored in
 * one object, so callers can pass a ready-made value into a slot instead of writing an inline
 * block. Most are RowScope receivers holding a single Text, which matches the content slot of
 * Material 3 buttons. Those with no receiver match plain slots such as a text field label. Several
 * pairs render identical output under different names. Apart from MaterialTheme values read at
 * composition, nothing here holds state or depends on call order.
 */
package com.taldarix.nightfront.targets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each val is initialised once with the object, so every recomposition receives the same lambda
 * instance rather than a new one.
 */
object TargetsScreenLambdas {

    /**
     * Shows a small spinner beside a status line. The row has 12dp horizontal and 8dp vertical
     * padding, and spacedBy puts 10dp between the two children.
     */
    val ResolvingTargetsRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // At 16dp with a 2dp stroke, the indicator stays close to the height of the bodySmall
            // text. With no progress value given, it spins indefinitely.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
            Text(
                "Resolving targets from config via SIMBAD…",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    val ObjectLookupLabel: @Composable RowScope.() -> Unit = {
        Text("Object Lookup…")
    }

    val ManualEntryLabel: @Composable RowScope.() -> Unit = {
        Text("Manual Entry…")
    }

    val DiscoverTargetsLabel: @Composable RowScope.() -> Unit = {
        Text("Discover Targets…")
    }

    val ReloadFromDiskLabel: @Composable RowScope.() -> Unit = {
        Text("Reload from disk…")
    }

    val ReviewLabel: @Composable RowScope.() -> Unit = {
        Text("Review…")
    }

    /**
     * Renders exactly what ReviewLabel does; the two vals are separate instances with equal
     * output.
     */
    val ReviewPanelLabel: @Composable RowScope.() -> Unit = {
        Text("Review…")
    }

    val FixOnSystemLabel: @Composable RowScope.() -> Unit = {
        Text("Fix on System › Moon ›")
    }

    val FrameLabel: @Composable RowScope.() -> Unit = {
        Text("Frame")
    }

    val PlanAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Plan again")
    }

    val ResetToPlanOrderLabel: @Composable RowScope.() -> Unit = {
        Text("Reset to plan order", style = MaterialTheme.typography.labelSmall)
    }

    val FrameButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Frame",
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * Has no receiver, so unlike the RowScope labels around it, this fits slots typed as a plain
     * composable, such as a text field label.
     */
    val DisplayNameLabel: @Composable () -> Unit = {
        Text("Display name")
    }

    /**
     * Passes the same string twice to FixedWidthLabel.
     */
    val PlannedStatusLabel: @Composable RowScope.() -> Unit = {
        FixedWidthLabel("→ Planned", "→ Planned")
    }

    /**
     * Only the first argument differs from the Planned label; the second stays "→ Planned" in both
     * calls.
     */
    val ActiveStatusLabel: @Composable RowScope.() -> Unit = {
        FixedWidthLabel("→ Active", "→ Planned")
    }

    val AstrobinLabel: @Composable RowScope.() -> Unit = {
        Text(
            "AstroBin",
            style = MaterialTheme.typography.labelSmall,
        )
    }

    val DuplicateLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Duplicate",
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * Takes the theme's error color and the same labelSmall style as the AstroBin and Duplicate
     * labels.
     */
    val CloseIconLabel: @Composable RowScope.() -> Unit = {
        Text(
            "✕",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    val SelectLabel: @Composable RowScope.() -> Unit = {
        Text("Select…", style = MaterialTheme.typography.bodySmall)
    }

    val RefreshLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Refresh",
            style = MaterialTheme.typography.labelSmall,
        )
    }

    val ReserveVisitLabel: @Composable RowScope.() -> Unit = {
        Text("Reserve a visit…")
    }

    val MosaicNameLabel: @Composable () -> Unit = {
        Text("Mosaic name")
    }

    /**
     * Uses the same arguments as PlannedStatusLabel, so both render identically.
     */
    val PlannedChipLabel: @Composable RowScope.() -> Unit = {
        FixedWidthLabel("→ Planned", "→ Planned")
    }

    val ActiveChipLabel: @Composable RowScope.() -> Unit = {
        FixedWidthLabel("→ Active", "→ Planned")
    }

    val AstrobinButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "AstroBin",
            style = MaterialTheme.typography.labelSmall,
        )
    }

    val DuplicateButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Duplicate",
            style = MaterialTheme.typography.labelSmall,
        )
    }

    val CloseIconButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "✕",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    val AddPanelLabel: @Composable RowScope.() -> Unit = {
        Text("+ Add panel")
    }

    val CopyPanelPlanLabel: @Composable RowScope.() -> Unit = {
        Text("Copy this panel's exposure plan to all")
    }

    /**
     * Uses the error color with labelSmall, the same styling as the close-icon labels.
     */
    val RemovePanelLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Remove panel",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    val CompleteLabel: @Composable RowScope.() -> Unit = {
        Text("Complete")
    }

    /**
     * Draws nothing. It serves wherever a slot with a ColumnScope receiver needs a value.
     */
    val EmptyPlaceholder: @Composable ColumnScope.() -> Unit = { }

    val AddFilterButtonLabel: @Composable RowScope.() -> Unit = {
        Text("+ Add Filter")
    }

    val CloseButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /**
     * Set in bodySmall, this note wraps over as many lines as the width needs, since no maxLines
     * is given.
     */
    val LegacyMosaicNote: @Composable () -> Unit = {
        Text(
            "Laid out by an older NightFront or an AstroPM import, these mosaics' frames sit askew of their tiling in NINA.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    val MovePanelsHintLabel: @Composable RowScope.() -> Unit = {
        Text("(b) Move the panels…")
    }

    val UndismissLabel: @Composable RowScope.() -> Unit = {
        Text("Un-dismiss")
    }

    val LeaveDismissLabel: @Composable RowScope.() -> Unit = {
        Text("(c) Leave it and dismiss")
    }

    val PositionAngleLabel: @Composable () -> Unit = {
        Text("NINA position angle, east of north")
    }

    /**
     * Unlike CloseIconLabel, this passes no style, so the glyph uses whatever text style the
     * surrounding slot provides and keeps only the error color.
     */
    val DismissIconLabel: @Composable RowScope.() -> Unit = {
        Text(
            "✕",
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * softWrap false with maxLines 1 keeps the word on a single line. With Text's default
     * overflow, any part past the available width is clipped rather than wrapped.
     */
    val DefaultLabel: @Composable () -> Unit = {
        Text(
            "default",
            style = MaterialTheme.typography.bodySmall,
            softWrap = false,
            maxLines = 1,
        )
    }
}
