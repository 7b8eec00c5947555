/*
 * Holds the discovery window's labels, notes and button contents as composable lambdas stored in
 * one object, so each lambda is created once and passed by reference instead of being rebuilt as a
 * new closure on every recomposition. Only two read outside state while composing, both from
 * DiscoveryState: the search button content and the catalog fetch label. All the others show fixed
 * text with theme colors and typography.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.DiscoveryState
import com.taldarix.nightfront.ui.DiscoveryTexts

/**
 * Capture-free title/button content for [DiscoveryWindow].
 */
internal object DiscoveryWindowSingletons {
    /**
     * The RowScope receiver lets these lambdas fill row-scoped content slots. The notes below take
     * no receiver, so they fit plain composable slots instead.
     */
    val wholeSkyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Whole sky", style = MaterialTheme.typography.labelSmall,
        )
    }
    val searchButtonContent: @Composable RowScope.() -> Unit = {
        // Spinner in front of the label while a search is running
        if (DiscoveryState.isSearching) {
            // The 16 dp size and 2 dp stroke keep the spinner small enough to sit in line with the
            // label. The onPrimary color contrasts with a primary-colored container.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
            // The 6 dp gap separates the spinner from the text. When no search is running, neither
            // the spinner nor the gap is emitted, so the button shows only the label.
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = "Search"
        )
    }
    /**
     * Picks "Refresh" or "Fetch" from DiscoveryState.hasCatalogs each time this lambda composes.
     */
    val fetchCatalogsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = if (DiscoveryState.hasCatalogs) "Refresh catalogs" else "Fetch catalogs"
        )
    }
    val showOnSkyMapLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Show results on Sky map"
        )
    }
    /**
     * Uses the error color because searching cannot run until these rig values are set.
     */
    val rigFieldMissingNote: @Composable () -> Unit = {
        Text(
            text = "Search needs the rig's field: set focal length, sensor size (px) and pixel size on the Imaging System page.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    val noWeatherNote: @Composable () -> Unit = {
        Text(
            text = "Weather is not in this ranking: no climate data for this site (fetch it on the Site page).",
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    /**
     * "%.0f" rounds 4.0 to zero decimals and gives "4" under the default locale.
     * DiscoveryTexts.valueNote then builds the note from that string.
     */
    val valueNote: @Composable () -> Unit = {
        Text(
            text = DiscoveryTexts.valueNote("%.0f".format(4.0)),
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    val narrowByNameLabel: @Composable () -> Unit = {
        Text(
            text = "Narrow the results by name"
        )
    }
    val clearLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Clear", style = MaterialTheme.typography.labelSmall,
        )
    }
    val allLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "All", style = MaterialTheme.typography.labelSmall,
        )
    }
    val noneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "None", style = MaterialTheme.typography.labelSmall,
        )
    }
    /**
     * These action labels use labelMedium, one step larger than the labelSmall used by the Clear,
     * All and None chips above.
     */
    val frameLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Frame", style = MaterialTheme.typography.labelMedium,
        )
    }
    val astroBinLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "AstroBin", style = MaterialTheme.typography.labelMedium,
        )
    }
    val addPlannedLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "+ Planned", style = MaterialTheme.typography.labelMedium,
        )
    }
    /**
     * The muted onSurfaceVariant color sets this hint apart from the error and tertiary notes.
     */
    val fetchCatalogsHint: @Composable () -> Unit = {
        Text(
            text = "Fetch catalogs downloads them once; searching then works offline.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
