package com.taldarix.nightfront.processing

import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Names and places of processing runs. */
object ProcessingRunDirs {
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault())

    /** The time stamp of run names; it carries a zone, so it formats an `Instant`. */
    fun formatter(): DateTimeFormatter = stamp
}
