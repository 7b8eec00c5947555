package com.taldarix.nightfront.store

/** One pending item staged with its attempt count and current row. */
class PendingRow(
    val name: String,
    val stage: PendingDrain.Stage,
    val owner: PendingDrain.Owner,
) {
    /** The item's persisted attempt count. */
    var attempts = 0

    /** The item's current synced-table row; null = none. */
    var row: SyncRecord? = null

    /** The other owner recorded for the item; null = none. */
    var holder: PendingDrain.Owner? = null
}
