package com.taldarix.nightfront.store

import org.apache.logging.log4j.LogManager

/** Warnings of the stores, through the app's Log4j2 logger (and so into the error log). */
object StoreLog {
    private val logger = LogManager.getLogger("NightFront")

    fun warn(message: String) = logger.warn(message)
}
