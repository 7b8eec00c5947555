package com.taldarix.nightfront.targets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.taldarix.nightfront.stacking.TransitCandidate

/**
 * Draws one row of the transit candidate list. The row whose key matches
 * [selectedKey] is followed by [rowContent]; only the first row gets [trailing].
 * Clicking a row invokes [onSelect]. Every row ends with a divider.
 */
class CandidateRowContent(private val rows: List<TransitCandidate>, private val selected: Set<DetailColumn>,
                          private val selectedKey: String,
                          private val onSelect: (TransitCandidate) -> Unit,
                          private val trailing: ((TransitCandidate, Set<DetailColumn>) -> Unit)?,
                          private val rowContent: @Composable (TransitCandidate, Set<DetailColumn>) -> Unit) {
    @Composable
    fun drawRow(scope: LazyItemScope, index: Int) {
        // index must be within rows; an index past the end throws.
        val row = rows[index]
        val isSelected = row.key == selectedKey
        // Keyed on onSelect and row, so a new click action is built only when either one changes.
        val onClick = remember(onSelect, row) { EntryClickAction(onSelect, row) }
        // Only the first row is passed the trailing callback; all others get null.
        PaneLayout.drawCandidate(row, selected, isSelected, onClick, if (index == 0) trailing else null)
        if (row.key == selectedKey) {
            rowContent(row, selected)
        }
        HorizontalDivider()
    }
}
