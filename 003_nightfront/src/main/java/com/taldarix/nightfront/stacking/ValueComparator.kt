package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.ninalog.NightEntry
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Orders entries by their sortKey in natural order, smallest first.
 */
internal class ValueComparator<T : Comparable<T>> : Comparator<NightEntry<T>> {

    override fun compare(
        entry: NightEntry<T>,
        other: NightEntry<T>,
    ) = compareValues(entry.sortKey(), other.sortKey())
}
