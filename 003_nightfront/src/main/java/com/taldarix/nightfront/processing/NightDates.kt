package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The calendar dates nights are named by. */
object NightDates {
    /** The local date of [instant] in [zone], null when it cannot be computed. */
    fun localDate(instant: Instant, zone: ZoneId): LocalDate? = runCatching { instant.atZone(zone).toLocalDate() }.getOrNull()
}

/** Lists the lights folder. */
object LightsFolderListing {
    /** The names directly under [root]: empty when it does not exist yet, null when it cannot be listed. */
    fun list(root: Path): List<String>? {
        if (!Files.exists(root)) return emptyList()
        return runCatching { Files.list(root).use { entries -> entries.map { it.fileName.toString() }.toList() } }.getOrNull()
    }
}
