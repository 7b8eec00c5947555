package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.temporal.ChronoUnit

/** One frame rejected in a blink, as recorded in the blink log. */
data class BlinkRejection(val fileName: String, val stamp: String)

/** The blink log: one line per rejected frame, kept in the folder the rejected frames are moved to. */
object BlinkLog {
    const val FILE_NAME = "nightfront-blink.log"

    /** The stamp written with each rejection: the UTC instant to the second. */
    fun stampFor(at: Instant): String = at.truncatedTo(ChronoUnit.SECONDS).toString()

    /** Appends [rejection] to the log in [folder]; the error text, or null when it was written. */
    fun appendRejection(folder: Path, rejection: BlinkRejection): String? = try {
        Files.writeString(
            folder.resolve(FILE_NAME),
            "${rejection.stamp}\trejected\t${rejection.fileName}\n",
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND,
        )
        null
    } catch (e: Exception) {
        "${rejection.fileName}: rejected, but the blink log in ${folder.fileName} could not be written (${e.message ?: e::class.simpleName})"
    }
}
