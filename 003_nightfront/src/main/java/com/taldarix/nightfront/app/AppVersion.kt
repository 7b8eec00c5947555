package com.taldarix.nightfront.app

/** The version of this build, as the error log's session header and the run reports show it. */
object AppVersion {
    fun current(): String = "1.0.0"
}

/** The version this build publishes for the store feature "shared-stores". */
fun sharedStoresVersion(): String = AppVersion.current()
