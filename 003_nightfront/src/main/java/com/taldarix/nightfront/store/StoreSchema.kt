package com.taldarix.nightfront.store

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.QueryResult.Value
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.taldarix.nightfront.app.sharedStoresVersion
import com.taldarix.nightfront.store.data.sql.StoreDatabase
import java.nio.file.Path

/**
 * The schema of one shared-store kind: its tables, the schema [setup] that
 * creates them, the features it publishes, and which of its tables are kept,
 * frozen or carry feature columns.
 *
 * [locator] decides a file's [Ownership]; null means every file is
 * [Ownership.OWNED].
 */
class StoreSchema(
    val kind: String,
    private val suffix: String,
    val folder: String,
    val tables: List<String>,
    val setup: SqlSchema<Value<Unit>>,
    val features: Map<String, String>,
    val keptTables: List<String> = emptyList(),
    val locator: ((Path, String) -> Ownership)? = null,
    val frozenTables: List<String> = emptyList(),
    val featureTables: Map<String, Map<String, Set<String>>> = emptyMap(),
) {
    init {
        // Every built-in suffix ends in .db. Config's plain .db is also the tail of .plans.db, so
        // under config "x.plans.db" strips to "x.plans". Only the safe-name check in
        // nameFromFileName decides whether that counts.
        require(suffix.endsWith(".db")) {
            "a published store file ends in .db, not $suffix"
        }
        // Kept and frozen tables must name tables of this kind.
        require(keptTables.all { it in tables }) { "a kept table must be one of the kind's tables" }
        // The plans kind passes the documents table list as its frozen tables, so every document
        // table must also be a plan table, or building the companion throws.
        require(frozenTables.all { it in tables }) { "a frozen table must be one of the kind's tables" }
        // A feature's columns must name one of this kind's features and lie in its tables.
        require(featureTables.keys.all { it in features }) {
            "a feature's columns must name one of the kind's features"
        }
        require(featureTables.values.all { columns -> columns.keys.all { it in tables } }) {
            "a feature's columns must be in the kind's tables"
        }
    }

    val featureNames: Set<String> get() = features.keys

    /**
     * Built on the first tableColumns call, not at construction, because building it creates the
     * whole schema in a database.
     */
    private val lazyTables: Map<String, List<String>> by lazy { buildTables(this) }

    /** The column names of [table], read from a freshly created schema. */
    fun tableColumns(table: String): List<String> =
        lazyTables[table] ?: throw IllegalStateException("$table is not a $kind store table")

    /** The file name for [name]: the name plus this kind's suffix. */
    fun fileName(name: String): String = name + suffix

    /** The name a file name was made from ([fileName]'s inverse), or null. */
    fun nameFromFileName(name: String): String? {
        if (!name.endsWith(suffix)) return null
        // For example, "night1.plans.db" under plans gives "night1" if that matches the safe-name
        // pattern, and null otherwise.
        return name.removeSuffix(suffix).takeIf { StoreNames.safeNamePattern().matches(it) }
    }

    /**
     * The ownership of the file at [path]: the [locator]'s answer, or
     * [Ownership.OWNED] when there is no locator or it has none.
     */
    fun ownershipOf(path: Path, name: String): Ownership =
        locator?.invoke(path, name) ?: Ownership.OWNED

    override fun toString(): String = "StoreSchema($kind)"

    companion object {
        val sharedStores: Map<String, String> = mapOf("shared-stores" to sharedStoresVersion())

        val config = StoreSchema(
            kind = "config",
            suffix = ".db",
            folder = "",
            tables = StoreTables.configTables(),
            setup = StoreDatabase.schema(),
            features = sharedStores,
            keptTables = listOf("forecast_fetch"),
            locator = null,
            frozenTables = emptyList(),
            featureTables = emptyMap(),
        )

        /**
         * frozenTables reuses documentTables(), so init requires each document table to appear in
         * planTables().
         */
        val plans = StoreSchema(
            kind = "plans",
            suffix = ".plans.db",
            folder = "",
            tables = StoreTables.planTables(),
            setup = StoreDatabase.schema(),
            features = sharedStores,
            keptTables = listOf("plan_export"),
            locator = null,
            frozenTables = StoreTables.documentTables(),
            featureTables = emptyMap(),
        )

        val documents = StoreSchema(
            kind = "documents",
            suffix = ".documents.db",
            folder = "",
            tables = StoreTables.documentTables(),
            setup = StoreDatabase.schema(),
            features = sharedStores,
            keptTables = emptyList(),
            locator = null,
            frozenTables = emptyList(),
            featureTables = emptyMap(),
        )

        /**
         * Must list the same kinds that forKind accepts.
         */
        val kindNames: List<String> = listOf("config", "plans", "documents")

        /**
         * The built-in schema for [kind]; unknown kinds throw.
         */
        fun forKind(kind: String): StoreSchema = when (kind) {
            "config" -> config
            "plans" -> plans
            "documents" -> documents
            else -> throw IllegalStateException("no built-in shared-store kind '$kind'")
        }

        /** Reads the name column of each PRAGMA table_info row. */
        private fun readNames(cursor: SqlCursor): QueryResult<List<String>> {
            val names = ArrayList<String>()
            while (cursor.next().value) {
                // Index 1 is the name column, which SQLite never leaves null.
                names.add(cursor.getString(1)!!)
            }
            return Value(names)
        }

        /**
         * The [table]'s column names, read from PRAGMA table_info.
         */
        fun tableColumns(db: SqlDriver, table: String): List<String> =
            db.executeQuery(null, "PRAGMA table_info($table)", { readNames(it) }, 0).value

        private fun buildTables(schema: StoreSchema): Map<String, List<String>> {
            // Loaded before the JDBC URL below is used.
            SqliteSupport.ensureLoaded()
            // A throwaway in-memory database the schema is created in.
            val db = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
            try {
                schema.setup.create(db)
                return schema.tables.associateWith { table ->
                    tableColumns(db, table).also {
                        require(it.isNotEmpty()) { "${schema.kind} schema has no table $table" }
                    }
                }
            } finally {
                // Closing drops the in-memory database. Only the column names outlive it.
                db.close()
            }
        }
    }
}
