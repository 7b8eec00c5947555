/*
 * Holds the Discovery flags in Compose state, so the window and its shared labels redraw when
 * either changes.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.discovery.ObjectCatalog

/** What the Discovery window is doing, read by its shared labels. */
object DiscoveryState {
    var isSearching by mutableStateOf(false)
    /**
     * Read once, when the object is first used; the fetch button refreshes it.
     */
    var hasCatalogs by mutableStateOf(ObjectCatalog.isFetched())
}

object DiscoveryTexts {
    /**
     * The number arrives as formatted text and appears twice: "2.5" reads "2.5 is 2.5 hours…".
     */
    fun valueNote(number: String): String =
        "Value = dark hours above your minimum altitude tonight × the share of the frame the object fills: " +
            "$number is $number hours on an object that fills the frame."
}
