package com.taldarix.nightfront.store

object StoreNames {
    /** A store file's stem: not empty, no path separator, not hidden (so neither "." nor ".."). */
    fun safeNamePattern(): Regex = Regex("[^./\\\\][^/\\\\]*")
}
