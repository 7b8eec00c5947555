package com.taldarix.nightfront.targets

import com.taldarix.nightfront.stacking.TransitCandidate

object TransitColumns {
    /** Columns in the order they are hidden when the row does not fit. */
    private val hideOrder = listOf(
        DetailColumn.Ingress, DetailColumn.Egress,
        DetailColumn.Depth, DetailColumn.HostV, DetailColumn.Priority,
        DetailColumn.MaxAlt, DetailColumn.Mid, DetailColumn.Observable,
    )

    /** Estimated row width in dp: padding, the spacing between the cells, the fixed parts and the widths of the shown columns. */
    fun estimateWidth(set: Set<DetailColumn>): Float {
        // Three fixed cells plus one per shown column. For example, two shown columns give 5 cells
        // and 4 spacings.
        val n = 3 + set.size
        return 2 * PaneLayout.rowPadding() + (n - 1) * PaneLayout.spacing() + PaneLayout.scrollbarWidth() +
                PaneLayout.iconWidth() + 120.0f + set.fold(0.0) { sum, c -> sum + c.width.value }.toFloat()
    }

    /** Hides columns until the estimated row width fits [width]. */
    fun fitColumns(width: Float): Set<DetailColumn> {
        // Starts with every column shown. Columns that are not in the hide list are never removed.
        val set = DetailColumn.entries.toMutableSet()
        for (col in hideOrder) {
            // Width is checked before each removal, so removal stops once the row fits. After the
            // last listed column is removed nothing is checked again, so the result can still be
            // wider than width.
            if (estimateWidth(set) <= width) break
            set.remove(col)
        }
        return set
    }

    /**
     * Collects label and value pairs for the hidden columns among these four, so their data can be
     * shown in another place.
     */
    fun buildDetails(candidate: TransitCandidate, set: Set<DetailColumn>): List<Pair<String, String>> {
        val list = mutableListOf<Pair<String, String>>()
        if (!set.contains(DetailColumn.Observable)) {
            list.add("Observable" to candidate.observable)
        }
        if (!set.contains(DetailColumn.MaxAlt)) {
            list.add("Max alt" to candidate.maxAlt)
        }
        if (!set.contains(DetailColumn.Depth)) {
            list.add("Depth" to candidate.depth)
        }
        if (!set.contains(DetailColumn.Priority)) {
            list.add("ExoClock" to candidate.exoClock)
        }
        return list
    }
}
