package com.taldarix.nightfront.store

import java.sql.Connection

/**
 * One open synced store of a rig, over its SQLite [connection]. Rows this installation writes carry
 * [origin]; [name] names the store to the user.
 */
class Session(val name: String, val origin: String, internal val connection: Connection) : AutoCloseable {
    /** Keeps [value] under [key] in the store's own settings (`store_meta`). */
    fun putSetting(key: String, value: String) {
        connection.prepareStatement("INSERT OR REPLACE INTO store_meta (key, value) VALUES (?, ?)").use {
            it.setString(1, key)
            it.setString(2, value)
            it.executeUpdate()
        }
    }

    /** Runs [block] in one transaction; a throw rolls everything back. */
    internal fun <R> transaction(block: () -> R): R = synchronized(this) {
        connection.autoCommit = false
        try {
            block().also { connection.commit() }
        } catch (e: Throwable) {
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    override fun close() = connection.close()
}
