package com.taldarix.nightfront.store

/**
 * One pending item as reconcile reads it — the classification inputs only.
 */
class QueuedItem(
    val name: String,
    val stage: PendingDrain.Stage,
    val owner: PendingDrain.Owner,
) {
    /** The item's persisted attempt count. */
    var attempts = 0
}
