/*
 * Defines the store's SQLDelight schema and a driver-backed StoreDatabase. create builds a fresh
 * store straight at version 5, and migrate lifts an older store to a target version in numbered
 * steps. Those steps run in ascending order, with any AfterVersion callbacks run between them.
 * create and applySchemaRange run the same statements in the same order, so a fresh store and a
 * migrated one end up with the same tables, index and column order. Both blocks must change
 * together whenever a version is added. Most tables share the id, origin, updated_hlc and deleted
 * columns ahead of their own data.
 */
package com.taldarix.nightfront.processing.store.schema

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.taldarix.nightfront.processing.store.StoreDatabase

/**
 * The StoreDatabase that the invoke operator below returns; it wraps the given driver in
 * TransacterImpl and adds no members of its own.
 */
private class StoreSchema(
  driver: SqlDriver,
) : TransacterImpl(driver), StoreDatabase {
  /**
   * The schema object itself. QueryResult.Value means every call finishes synchronously and
   * returns its result at once.
   */
  internal object InitialSchema : SqlSchema<QueryResult.Value<Unit>> {
    /**
     * The highest step in applySchemaRange goes from 4 to 5, so raising this number needs a new
     * step there and a matching statement at the end of create.
     */
    public override val version: Long
      get() = 5

    /**
     * Builds an empty store at version 5 by running the version 1→2 table creation first, then the
     * three later ALTERs. ALTER TABLE ADD COLUMN appends, so stacked_master ends with the same
     * column order it gets through migration.
     */
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The null identifier keeps the statement out of the driver's statement cache, and 0 is the
      // number of bound parameters; every call in this object follows this pattern.
      driver.execute(null, """
      |CREATE TABLE store_meta (
      |  key   TEXT NOT NULL PRIMARY KEY,
      |  value TEXT NOT NULL
      |)
      """.trimMargin()
      , 0)
      driver.execute(null, """
      |CREATE TABLE schema_feature (
      |  name     TEXT NOT NULL PRIMARY KEY,
      |  added_in TEXT NOT NULL
      |)
      """.trimMargin()
      , 0)
      // One row per mirrored name, recording the source's size, its modification time in
      // nanoseconds and the sync time. malformed starts at 0, and rows_stamp and content_sha256
      // may stay NULL.
      driver.execute(null, """
      |CREATE TABLE json_mirror (
      |  name           TEXT NOT NULL PRIMARY KEY,
      |  json_size      INTEGER NOT NULL,
      |  json_mtime_ns  INTEGER NOT NULL,
      |  synced_utc     INTEGER NOT NULL,
      |  malformed      INTEGER NOT NULL DEFAULT 0,
      |  rows_stamp     TEXT,
      |  content_sha256 TEXT
      |)
      """.trimMargin()
      , 0)
      // The composite key allows one hash per row key within each mirror; the same row_key may
      // appear under different mirror names.
      driver.execute(null, """
      |CREATE TABLE mirror_row (
      |  mirror_name TEXT NOT NULL,
      |  row_key     TEXT NOT NULL,
      |  row_hash    TEXT NOT NULL,
      |  PRIMARY KEY (mirror_name, row_key)
      |)
      """.trimMargin()
      , 0)
      // The first of the tables with the shared leading columns. deleted defaults to 0, so an
      // insert that leaves it out creates a live row.
      driver.execute(null, """
      |CREATE TABLE rig_setting (
      |  id          TEXT NOT NULL PRIMARY KEY,
      |  origin      TEXT NOT NULL,
      |  updated_hlc INTEGER NOT NULL,
      |  deleted     INTEGER NOT NULL DEFAULT 0,
      |  value_json  TEXT NOT NULL              -- the field's JSON value, as the file holds it
      |)
      """.trimMargin()
      , 0)
      // Every payload column here is nullable. By its column note, a NULL in managed means unknown
      // and is never written as 0.
      driver.execute(null, """
      |CREATE TABLE project_link (
      |  id          TEXT NOT NULL PRIMARY KEY,
      |  origin      TEXT NOT NULL,
      |  updated_hlc INTEGER NOT NULL,
      |  deleted     INTEGER NOT NULL DEFAULT 0,
      |  target_key  TEXT,
      |  notes       TEXT,
      |  target_id   TEXT,
      |  managed     INTEGER                    -- NULL = UNKNOWN (an older build dropped it), never 0
      |)
      """.trimMargin()
      , 0)
      driver.execute(null, """
      |CREATE TABLE project_name (
      |  id          TEXT NOT NULL PRIMARY KEY,
      |  origin      TEXT NOT NULL,
      |  updated_hlc INTEGER NOT NULL,
      |  deleted     INTEGER NOT NULL DEFAULT 0,
      |  folder_name TEXT NOT NULL
      |)
      """.trimMargin()
      , 0)
      // Every stacking option is nullable, so a row may carry only some of the settings.
      driver.execute(null, """
      |CREATE TABLE project_stacking (
      |  id                          TEXT NOT NULL PRIMARY KEY,
      |  origin                      TEXT NOT NULL,
      |  updated_hlc                 INTEGER NOT NULL,
      |  deleted                     INTEGER NOT NULL DEFAULT 0,
      |  drizzle                     INTEGER,
      |  drizzle_scale               REAL,
      |  framing                     TEXT,
      |  frame_selection_limits_json TEXT
      |)
      """.trimMargin()
      , 0)
      // All three JSON lists are NOT NULL, so a writer must store an empty JSON value rather than
      // NULL.
      driver.execute(null, """
      |CREATE TABLE project_object_names (
      |  id              TEXT NOT NULL PRIMARY KEY,
      |  origin          TEXT NOT NULL,
      |  updated_hlc     INTEGER NOT NULL,
      |  deleted         INTEGER NOT NULL DEFAULT 0,
      |  merge_into_json TEXT NOT NULL,
      |  separate_json   TEXT NOT NULL,
      |  skip_json       TEXT NOT NULL
      |)
      """.trimMargin()
      , 0)
      driver.execute(null, """
      |CREATE TABLE project_flat_picks (
      |  id          TEXT NOT NULL PRIMARY KEY,
      |  origin      TEXT NOT NULL,
      |  updated_hlc INTEGER NOT NULL,
      |  deleted     INTEGER NOT NULL DEFAULT 0,
      |  picks_json  TEXT NOT NULL
      |)
      """.trimMargin()
      , 0)
      // date_obs_json holds a JSON array as text, so matching lights means comparing or parsing
      // that text.
      driver.execute(null, """
      |CREATE TABLE reviewed_lights (
      |  id              TEXT NOT NULL PRIMARY KEY,
      |  origin          TEXT NOT NULL,
      |  updated_hlc     INTEGER NOT NULL,
      |  deleted         INTEGER NOT NULL DEFAULT 0,
      |  date_obs_json   TEXT NOT NULL,         -- the DATE-OBS millis array, as the file holds it
      |  reviewed_at_utc TEXT                   -- ISO, display only
      |)
      """.trimMargin()
      , 0)
      // Has the same shape as reviewed_lights, with stacked_at_utc in place of reviewed_at_utc.
      driver.execute(null, """
      |CREATE TABLE stacked_lights (
      |  id             TEXT NOT NULL PRIMARY KEY,
      |  origin         TEXT NOT NULL,
      |  updated_hlc    INTEGER NOT NULL,
      |  deleted        INTEGER NOT NULL DEFAULT 0,
      |  date_obs_json  TEXT NOT NULL,
      |  stacked_at_utc TEXT
      |)
      """.trimMargin()
      , 0)
      // A project holds many entries, and ord gives each entry's position in its project's list. A
      // NULL unit_filter_key is a real key, so queries must match it with IS NULL and not with =
      // NULL.
      driver.execute(null, """
      |CREATE TABLE stacked_master (
      |  id              TEXT NOT NULL PRIMARY KEY,
      |  origin          TEXT NOT NULL,
      |  updated_hlc     INTEGER NOT NULL,
      |  deleted         INTEGER NOT NULL DEFAULT 0,
      |  project_key     TEXT NOT NULL,
      |  unit_target     TEXT,
      |  unit_binning    TEXT,
      |  unit_filter_key TEXT,                  -- NULL is a real key (the folded "no FILTER")
      |  paths_json      TEXT NOT NULL,         -- project-relative inside the project, absolute outside: the file's rule
      |  ran_over_json   TEXT NOT NULL,
      |  integrated_json TEXT NOT NULL,
      |  form            TEXT,                  -- a CalibratedForm id, a String: never an enum
      |  drizzle         INTEGER NOT NULL,
      |  stacked_at_utc  TEXT,
      |  ord             INTEGER NOT NULL       -- the entry's place in its project's list
      |)
      """.trimMargin()
      , 0)
      // Must run after the CREATE TABLE above. The index is not unique, so any number of masters
      // may share a project_key; it serves lookups by project.
      driver.execute(null, "CREATE INDEX stacked_master_by_project ON stacked_master(project_key)", 0)
      // offset is quoted because OFFSET is an SQL keyword; queries that name this column must
      // quote it as well.
      driver.execute(null, """
      |CREATE TABLE master_annotation (
      |  id                TEXT NOT NULL PRIMARY KEY,
      |  origin            TEXT NOT NULL,
      |  updated_hlc       INTEGER NOT NULL,
      |  deleted           INTEGER NOT NULL DEFAULT 0,
      |  gain              INTEGER,
      |  "offset"          INTEGER,
      |  readout_mode_name TEXT,
      |  temp_c            INTEGER,
      |  exposure_sec      REAL,
      |  binning           TEXT,
      |  filter            TEXT,
      |  rotator_deg       REAL
      |)
      """.trimMargin()
      , 0)
      // One override per id, tying a group_key and kind to a master text value.
      driver.execute(null, """
      |CREATE TABLE association_override (
      |  id          TEXT NOT NULL PRIMARY KEY,
      |  origin      TEXT NOT NULL,
      |  updated_hlc INTEGER NOT NULL,
      |  deleted     INTEGER NOT NULL DEFAULT 0,
      |  group_key   TEXT NOT NULL,
      |  kind        TEXT NOT NULL,
      |  master      TEXT NOT NULL
      |)
      """.trimMargin()
      , 0)
      driver.execute(null, """
      |CREATE TABLE master_pre_calibration (
      |  id           TEXT NOT NULL PRIMARY KEY,
      |  origin       TEXT NOT NULL,
      |  updated_hlc  INTEGER NOT NULL,
      |  deleted      INTEGER NOT NULL DEFAULT 0,
      |  override_key TEXT NOT NULL,
      |  master       TEXT NOT NULL
      |)
      """.trimMargin()
      , 0)
      // These three statements match migration steps 2→3, 3→4 and 4→5, in that order.
      driver.execute(null, "ALTER TABLE stacked_master ADD COLUMN integer_resample INTEGER", 0)
      driver.execute(null, "ALTER TABLE stacked_master ADD COLUMN unit_night TEXT", 0)
      driver.execute(null, "ALTER TABLE stacked_master ADD COLUMN fingerprint_json TEXT", 0)
      // The work is done through driver.execute, so the result is only the synchronous Unit value.
      return QueryResult.Unit
    }

    // Runs each callback right after the schema steps up to its version, then the remaining steps.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Holds the version the next batch of steps starts from; it moves forward after each
      // callback.
      var lastVersion = oldVersion
      // Only callbacks whose afterVersion lies in [oldVersion, newVersion) are kept. Example: old
      // 2, new 5, callback at 3: the schema steps from 2 to 4 add integer_resample and unit_night,
      // the block runs, lastVersion becomes 4, and the final line adds fingerprint_json. The sort
      // is stable, so callbacks with the same version keep their given order. A second callback at
      // 3 calls applySchemaRange(4, 4), which runs nothing.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }.sortedBy { it.afterVersion }.forEach {
        applySchemaRange(driver, lastVersion, it.afterVersion + 1)
        it.block(driver)
        lastVersion = it.afterVersion + 1
      }
      // With no matching callbacks this applies the whole range in one call. When oldVersion is
      // not below newVersion, nothing runs.
      if (lastVersion < newVersion) applySchemaRange(driver, lastVersion, newVersion)
      return QueryResult.Unit
    }

    /**
     * Step k→k+1 runs when k lies in the half-open range [oldVersion, newVersion): the guard is
     * oldVersion <= k and newVersion > k. Steps run in ascending order. Example:
     * applySchemaRange(3, 5) runs only the steps for 3→4 and 4→5. A start of 0 also runs the first
     * step, because 0 <= 1.
     */
    private fun applySchemaRange(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ) {
      // A store at version 1 is treated as having none of these tables, so step 1→2 creates all of
      // them. None of the statements uses IF NOT EXISTS, so this step fails on a store that
      // already has any of these tables.
      if (oldVersion <= 1 && newVersion > 1) {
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
            |CREATE TABLE json_mirror (
            |  name           TEXT NOT NULL PRIMARY KEY,
            |  json_size      INTEGER NOT NULL,
            |  json_mtime_ns  INTEGER NOT NULL,
            |  synced_utc     INTEGER NOT NULL,
            |  malformed      INTEGER NOT NULL DEFAULT 0,
            |  rows_stamp     TEXT,
            |  content_sha256 TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE mirror_row (
            |  mirror_name TEXT NOT NULL,
            |  row_key     TEXT NOT NULL,
            |  row_hash    TEXT NOT NULL,
            |  PRIMARY KEY (mirror_name, row_key)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE rig_setting (
            |  id          TEXT NOT NULL PRIMARY KEY,
            |  origin      TEXT NOT NULL,
            |  updated_hlc INTEGER NOT NULL,
            |  deleted     INTEGER NOT NULL DEFAULT 0,
            |  value_json  TEXT NOT NULL              -- the field's JSON value, as the file holds it
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE project_link (
            |  id          TEXT NOT NULL PRIMARY KEY,
            |  origin      TEXT NOT NULL,
            |  updated_hlc INTEGER NOT NULL,
            |  deleted     INTEGER NOT NULL DEFAULT 0,
            |  target_key  TEXT,
            |  notes       TEXT,
            |  target_id   TEXT,
            |  managed     INTEGER                    -- NULL = UNKNOWN (an older build dropped it), never 0
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE project_name (
            |  id          TEXT NOT NULL PRIMARY KEY,
            |  origin      TEXT NOT NULL,
            |  updated_hlc INTEGER NOT NULL,
            |  deleted     INTEGER NOT NULL DEFAULT 0,
            |  folder_name TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE project_stacking (
            |  id                          TEXT NOT NULL PRIMARY KEY,
            |  origin                      TEXT NOT NULL,
            |  updated_hlc                 INTEGER NOT NULL,
            |  deleted                     INTEGER NOT NULL DEFAULT 0,
            |  drizzle                     INTEGER,
            |  drizzle_scale               REAL,
            |  framing                     TEXT,
            |  frame_selection_limits_json TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE project_object_names (
            |  id              TEXT NOT NULL PRIMARY KEY,
            |  origin          TEXT NOT NULL,
            |  updated_hlc     INTEGER NOT NULL,
            |  deleted         INTEGER NOT NULL DEFAULT 0,
            |  merge_into_json TEXT NOT NULL,
            |  separate_json   TEXT NOT NULL,
            |  skip_json       TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE project_flat_picks (
            |  id          TEXT NOT NULL PRIMARY KEY,
            |  origin      TEXT NOT NULL,
            |  updated_hlc INTEGER NOT NULL,
            |  deleted     INTEGER NOT NULL DEFAULT 0,
            |  picks_json  TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE reviewed_lights (
            |  id              TEXT NOT NULL PRIMARY KEY,
            |  origin          TEXT NOT NULL,
            |  updated_hlc     INTEGER NOT NULL,
            |  deleted         INTEGER NOT NULL DEFAULT 0,
            |  date_obs_json   TEXT NOT NULL,         -- the DATE-OBS millis array, as the file holds it
            |  reviewed_at_utc TEXT                   -- ISO, display only
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE stacked_lights (
            |  id             TEXT NOT NULL PRIMARY KEY,
            |  origin         TEXT NOT NULL,
            |  updated_hlc    INTEGER NOT NULL,
            |  deleted        INTEGER NOT NULL DEFAULT 0,
            |  date_obs_json  TEXT NOT NULL,
            |  stacked_at_utc TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE stacked_master (
            |  id              TEXT NOT NULL PRIMARY KEY,
            |  origin          TEXT NOT NULL,
            |  updated_hlc     INTEGER NOT NULL,
            |  deleted         INTEGER NOT NULL DEFAULT 0,
            |  project_key     TEXT NOT NULL,
            |  unit_target     TEXT,
            |  unit_binning    TEXT,
            |  unit_filter_key TEXT,                  -- NULL is a real key (the folded "no FILTER")
            |  paths_json      TEXT NOT NULL,         -- project-relative inside the project, absolute outside: the file's rule
            |  ran_over_json   TEXT NOT NULL,
            |  integrated_json TEXT NOT NULL,
            |  form            TEXT,                  -- a CalibratedForm id, a String: never an enum
            |  drizzle         INTEGER NOT NULL,
            |  stacked_at_utc  TEXT,
            |  ord             INTEGER NOT NULL       -- the entry's place in its project's list
            |)
            """.trimMargin(), 0)
        // Created immediately after stacked_master, in the same order as in create.
        driver.execute(null, "CREATE INDEX stacked_master_by_project ON stacked_master(project_key)", 0)
        driver.execute(null, """
            |CREATE TABLE master_annotation (
            |  id                TEXT NOT NULL PRIMARY KEY,
            |  origin            TEXT NOT NULL,
            |  updated_hlc       INTEGER NOT NULL,
            |  deleted           INTEGER NOT NULL DEFAULT 0,
            |  gain              INTEGER,
            |  "offset"          INTEGER,
            |  readout_mode_name TEXT,
            |  temp_c            INTEGER,
            |  exposure_sec      REAL,
            |  binning           TEXT,
            |  filter            TEXT,
            |  rotator_deg       REAL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE association_override (
            |  id          TEXT NOT NULL PRIMARY KEY,
            |  origin      TEXT NOT NULL,
            |  updated_hlc INTEGER NOT NULL,
            |  deleted     INTEGER NOT NULL DEFAULT 0,
            |  group_key   TEXT NOT NULL,
            |  kind        TEXT NOT NULL,
            |  master      TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE master_pre_calibration (
            |  id           TEXT NOT NULL PRIMARY KEY,
            |  origin       TEXT NOT NULL,
            |  updated_hlc  INTEGER NOT NULL,
            |  deleted      INTEGER NOT NULL DEFAULT 0,
            |  override_key TEXT NOT NULL,
            |  master       TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // Step 2→3. Existing stacked_master rows read NULL for the new column, since it has no
      // default.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null,
            "ALTER TABLE stacked_master ADD COLUMN integer_resample INTEGER", 0)
      }
      // Step 3→4, adding unit_night to stacked_master with no default.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, "ALTER TABLE stacked_master ADD COLUMN unit_night TEXT", 0)
      }
      // Step 4→5, the last step; it brings a migrated store to the version the version property
      // reports.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, "ALTER TABLE stacked_master ADD COLUMN fingerprint_json TEXT", 0)
      }
    }
  }
}

/** The rig store's schema: creates version 5, or migrates an older store up to it. */
val StoreDatabase.Companion.Schema: SqlSchema<QueryResult.Value<Unit>>
  get() = StoreSchema.InitialSchema

/** A database over [driver]. */
operator fun StoreDatabase.Companion.invoke(driver: SqlDriver): StoreDatabase = StoreSchema(driver)
