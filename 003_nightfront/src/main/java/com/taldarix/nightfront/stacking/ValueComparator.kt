/*
 * Orders NightEntry values by sortKey in ascending order using compareValues, which places null
 * keys first.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.ninalog.NightEntry
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ValueComparator : Comparator<NightEntry> {

    override fun compare(
        entry: NightEntry,
        other: NightEntry,
    ) = compareValues(entry.sortKey(), other.sortKey())
}
