package com.taldarix.nightfront.store

object SqliteSupport {
    private val loaded by lazy { Class.forName("org.sqlite.JDBC") }

    /** Registers the SQLite JDBC driver; later calls do nothing. */
    fun ensureLoaded() {
        loaded
    }
}
