/*
 * Tests the plan archive and the store schema. Archiving writes a gzip copy of a plan into a
 * SQLite file named after the config, keyed by the plan's content digest, so repeated plans share
 * one row. Store names taken from file names must match a pattern, and configs that fail it get a
 * notice instead of a store. Each kind's table list in the schema is compared with the tables the
 * generated database actually creates.
 */
package com.taldarix.nightfront.store

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.taldarix.nightfront.store.data.sql.StoreDatabase
import com.taldarix.nightfront.app.Notices
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.time.LocalDate
import java.util.zip.GZIPInputStream
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlanArchiverTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a plan archived twice is stored once and reads back equal`() {
        // The store for backyard.json is backyard.plans.db in the same folder, which is opened
        // below.
        val config = Files.writeString(dir.resolve("backyard.json"), "{}")
        val plan = "target,filter,seconds\nM 31,L,3600\n".toByteArray()
        val first = PlanArchiver.archive(config, "nina", LocalDate.of(2026, 3, 1), "plan.csv", plan)
        // These are the same bytes on another date and under another file name, so the same id
        // comes back and the first row stays unchanged.
        val second = PlanArchiver.archive(config, "nina", LocalDate.of(2026, 3, 2), "again.csv", plan)
        assertEquals(contentDigest(plan), first)
        assertEquals(first, second)
        DriverManager.getConnection("jdbc:sqlite:${dir.resolve("backyard.plans.db")}").use { db ->
            val rows = db.createStatement().executeQuery("SELECT id, file_name, night_date, plan_gz FROM plan_export")
            assertTrue(rows.next())
            assertEquals(first, rows.getString(1))
            assertEquals("plan.csv", rows.getString(2))
            assertEquals("2026-03-01", rows.getString(3))
            // plan_gz holds the gzip of the exact plan bytes.
            assertEquals(plan.toList(), GZIPInputStream(rows.getBytes(4).inputStream()).readBytes().toList())
            assertTrue(!rows.next())
        }
    }

    @Test
    fun `a store name outside the safe pattern is refused`() {
        assertEquals("night1", StoreSchema.plans.nameFromFileName("night1.plans.db"))
        // A bare suffix leaves an empty name, which is refused, and so is a name containing a path
        // step.
        assertNull(StoreSchema.plans.nameFromFileName(".plans.db"))
        assertNull(StoreSchema.config.nameFromFileName("../x.db"))
        val hidden = Files.writeString(dir.resolve(".hidden.json"), "{}")
        // Notices.posted is shared state, so only notices added after this count are checked.
        val before = Notices.posted.value.size
        assertNull(PlanArchiver.archive(hidden, "nina", null, "plan.csv", byteArrayOf(1)))
        assertEquals("this config has no shared store", Notices.posted.value.drop(before).single().reason)
    }

    @Test
    fun `the schema's table lists match the tables the database creates`() {
        val created = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).use { driver ->
            StoreDatabase.schema().create(driver)
            driver.executeQuery(null, "SELECT name FROM sqlite_master WHERE type = 'table'", { cursor ->
                QueryResult.Value(buildSet { while (cursor.next().value) add(cursor.getString(0)!!) })
            }, 0).value
        }
        val listed = StoreSchema.kindNames.flatMap { StoreSchema.forKind(it).tables }.toSet()
        // store_meta and schema_feature are created by the schema but belong to no kind's table
        // list.
        assertEquals(created - setOf("store_meta", "schema_feature"), listed)
        for (kind in StoreSchema.kindNames) {
            val schema = StoreSchema.forKind(kind)
            // Every listed table of every kind must carry the columns that
            // StoreTables.carryColumns gives.
            schema.tables.forEach { assertTrue(schema.tableColumns(it).containsAll(StoreTables.carryColumns())) }
        }
    }
}
