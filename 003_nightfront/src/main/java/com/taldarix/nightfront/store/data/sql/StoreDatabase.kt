package com.taldarix.nightfront.store.data.sql

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

/**
 * The database of the shared stores (config, plans and documents kinds): one schema creates the
 * tables of every kind. Not the rig store's database (processing.store).
 */
object StoreDatabase {
    fun schema(): SqlSchema<QueryResult.Value<Unit>> = Schema

    private object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long
            get() = 1

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            driver.execute(null, """
            |CREATE TABLE store_meta (
            |  key   TEXT NOT NULL PRIMARY KEY,
            |  value TEXT NOT NULL
            |)
            """.trimMargin(), 0)
            driver.execute(null, """
            |CREATE TABLE schema_feature (
            |  name     TEXT NOT NULL PRIMARY KEY,
            |  added_in TEXT NOT NULL
            |)
            """.trimMargin(), 0)
            driver.execute(null, """
            |CREATE TABLE forecast_fetch (
            |  id          TEXT NOT NULL PRIMARY KEY,
            |  origin      TEXT NOT NULL,
            |  updated_hlc INTEGER NOT NULL,
            |  deleted     INTEGER NOT NULL DEFAULT 0,
            |  source      TEXT,
            |  fetched_utc INTEGER,
            |  slots_json  TEXT
            |)
            """.trimMargin(), 0)
            driver.execute(null, """
            |CREATE TABLE plan_export (
            |  id           TEXT NOT NULL PRIMARY KEY,
            |  origin       TEXT NOT NULL,
            |  updated_hlc  INTEGER NOT NULL,
            |  deleted      INTEGER NOT NULL DEFAULT 0,
            |  kind         TEXT NOT NULL,
            |  night_date   TEXT,
            |  exported_utc INTEGER NOT NULL,
            |  file_name    TEXT NOT NULL,
            |  planner      TEXT,
            |  variant_id   TEXT,
            |  size_bytes   INTEGER NOT NULL,
            |  plan_gz      BLOB NOT NULL
            |)
            """.trimMargin(), 0)
            return QueryResult.Unit
        }

        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> = QueryResult.Unit
    }
}
