package com.taldarix.nightfront.store

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.taldarix.nightfront.app.Notices
import java.net.InetAddress
import java.nio.file.Path
import java.util.Properties

/** One shared-store file of a [schema] kind. Rows carry the computer that wrote them and when. */
class SharedStore(val path: Path, val schema: StoreSchema, val readOnly: Boolean) {
    class ReadOnlyException(path: Path) : Exception("$path is read-only")

    /** Writes through [Writer] inside [write]'s transaction. Table and column names must be the schema's. */
    class Writer internal constructor(private val driver: SqlDriver, private val schema: StoreSchema) {
        fun contains(table: String, id: String): Boolean =
            driver.executeQuery(null, "SELECT 1 FROM ${checked(table)} WHERE id = ? AND deleted = 0", { cursor ->
                QueryResult.Value(cursor.next().value)
            }, 1) { bindString(0, id) }.value

        /** Inserts or replaces the row [id] with [values] (String, Long, Int, Double, ByteArray or null). */
        fun upsert(table: String, id: String, values: Map<String, Any?>) {
            val columns = schema.tableColumns(checked(table))
            require(values.keys.all { it in columns }) { "$table has no column among ${values.keys - columns.toSet()}" }
            val names = listOf("id", "origin", "updated_hlc", "deleted") + values.keys
            val updates = names.drop(1).joinToString { "$it = excluded.$it" }
            val sql = "INSERT INTO $table (${names.joinToString()}) VALUES (${names.joinToString { "?" }}) " +
                "ON CONFLICT(id) DO UPDATE SET $updates"
            driver.execute(null, sql, names.size) {
                bindString(0, id)
                bindString(1, origin)
                bindLong(2, System.currentTimeMillis())
                bindLong(3, 0)
                values.values.forEachIndexed { i, value ->
                    when (value) {
                        null -> bindString(i + 4, null)
                        is String -> bindString(i + 4, value)
                        is Number -> if (value is Double || value is Float) bindDouble(i + 4, value.toDouble()) else bindLong(i + 4, value.toLong())
                        is ByteArray -> bindBytes(i + 4, value)
                        else -> throw IllegalArgumentException("$table.${values.keys.elementAt(i)} cannot hold ${value.javaClass.simpleName}")
                    }
                }
            }
        }

        private fun checked(table: String): String =
            table.also { require(it in schema.tables) { "$it is not a ${schema.kind} store table" } }
    }

    /**
     * Runs [block] in one transaction on the store, creating the file with the schema first.
     * [showFailure]: a failure is also posted to the user's notices before it is thrown.
     */
    fun write(showFailure: Boolean, block: (Writer) -> Unit) {
        if (readOnly) throw ReadOnlyException(path)
        try {
            SqliteSupport.ensureLoaded()
            JdbcSqliteDriver("jdbc:sqlite:$path", Properties(), schema.setup).use { driver ->
                object : TransacterImpl(driver) {}.transaction { block(Writer(driver, schema)) }
            }
        } catch (e: Exception) {
            if (showFailure) Notices.post(Notices.of("the shared store ${path.fileName}", "the write failed: ${e.javaClass.simpleName}"))
            throw e
        }
    }

    private companion object {
        val origin: String by lazy { runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("local") }
    }
}
