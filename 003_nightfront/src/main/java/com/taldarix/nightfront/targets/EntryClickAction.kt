/*
 * Binds one candidate to a callback, so invoking it with no arguments passes that candidate.
 */
package com.taldarix.nightfront.targets

import com.taldarix.nightfront.stacking.TransitCandidate

internal class EntryClickAction(private val onClick: (TransitCandidate) -> Unit, private val item: TransitCandidate) : () -> Unit {
    override operator fun invoke() = onClick(item)
}
