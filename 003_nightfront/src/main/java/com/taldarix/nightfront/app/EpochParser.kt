package com.taldarix.nightfront.app

import java.time.Instant
import java.time.OffsetDateTime

/** Reads the time texts of reservations as epoch seconds. */
object EpochParser {
    /**
     * An ISO-8601 instant ("2026-03-01T21:30:00Z"), an offset date-time ("…T22:30+01:00") or a
     * plain integer of epoch seconds; null for null, blank or anything else.
     */
    fun parse(text: String?): Long? {
        val value = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        value.toLongOrNull()?.let { return it }
        runCatching { return Instant.parse(value).epochSecond }
        return runCatching { OffsetDateTime.parse(value).toEpochSecond() }.getOrNull()
    }
}
