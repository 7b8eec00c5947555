package com.taldarix.nightfront.store

/** The stages and owners of the items that wait to be written to a shared store. */
object PendingDrain {
    enum class Stage { QUEUED, WRITTEN }

    enum class Owner { THIS_COMPUTER, OTHER_COMPUTER }
}
