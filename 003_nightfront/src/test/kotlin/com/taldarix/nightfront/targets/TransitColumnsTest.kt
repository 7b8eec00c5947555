/*
 * Tests that fitColumns hides detail columns in a fixed order until the estimated width of those
 * left fits, and that at a width of 100 none remains.
 */
package com.taldarix.nightfront.targets

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class TransitColumnsTest {
    @Test
    fun `columns are hidden in their order until the row fits the width`() {
        val all = DetailColumn.entries.toSet()
        assertEquals(all, TransitColumns.fitColumns(TransitColumns.estimateWidth(all)))
        // One dp short of every column: only Ingress, the first to go, is hidden.
        assertEquals(all - DetailColumn.Ingress, TransitColumns.fitColumns(TransitColumns.estimateWidth(all) - 1))
        // At exactly the width of Mid and Observable only these two stay, so every other column
        // must go before them.
        val narrow = TransitColumns.estimateWidth(setOf(DetailColumn.Mid, DetailColumn.Observable))
        assertEquals(setOf(DetailColumn.Mid, DetailColumn.Observable), TransitColumns.fitColumns(narrow))
        assertEquals(emptySet(), TransitColumns.fitColumns(100f))
    }
}
