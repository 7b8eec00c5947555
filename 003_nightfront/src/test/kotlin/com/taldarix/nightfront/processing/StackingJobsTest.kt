/*
 * Covers stack planning and the per-rig processing index. ProcessingJobs.review groups a project's
 * lights into per-night, per-filter blocks and gives each a status. recordMasters writes masters
 * found under Stacked into the rig's index, and later reviews compare that record with the current
 * frames and settings. The tests also check the index's JSON round trip and how it handles older
 * files, the cleanup of old multi-night masters, the SQL schema's creation and migration, and the
 * registration and rejection helpers. The store for a rig can stay open between calls, so it is
 * closed after each test.
 */
package com.taldarix.nightfront.processing

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.app.Notices
import com.taldarix.nightfront.processing.store.StoreDatabase
import com.taldarix.nightfront.processing.store.schema.Schema
import com.taldarix.nightfront.processing.treeindex.OpenSessions
import com.taldarix.nightfront.processing.treeindex.TreeIndexStore
import com.taldarix.nightfront.ui.OrganizeJobs
import com.taldarix.nightfront.ui.ProcessingJobs
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StackingJobsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A project sits at rig folder, then target folder; the rig folder is Rig1.
     */
    private val project get() = dir.resolve("Rig1").resolve("M31")
    private val pix = CalibrationProfile.PIXINSIGHT

    /**
     * Closing the rig's open session after each test stops one test's store from carrying into the
     * next temporary directory.
     */
    @AfterEach
    fun closeStore() = OpenSessions.close(Rig(dir.resolve("Rig1")).id)

    /** A header-only FITS file: 80-character cards in 2880-byte blocks. */
    private fun fits(path: Path, vararg cards: Pair<String, Any>): Path {
        val text = StringBuilder()
        for (line in listOf("SIMPLE  =                    T", "BITPIX  =                    8", "NAXIS   =                    0") +
            cards.map { (key, value) -> key.padEnd(8) + "= " + if (value is String) "'$value'" else "$value" } + "END") {
            text.append(line.padEnd(80))
        }
        // This pads to whole 2880-byte blocks; each US-ASCII character is one byte.
        while (text.length % 2880 != 0) text.append(' ')
        Files.createDirectories(path.parent)
        return Files.write(path, text.toString().toByteArray(Charsets.US_ASCII))
    }

    /**
     * Every light goes into its night's first session folder, with DATE-OBS built from the night
     * and the time.
     */
    private fun light(night: String, name: String, filter: String, time: String, gain: Int = 100, type: String = "LIGHT") =
        fits(project.resolve("$night/Lights_Session_1/$name"), "IMAGETYP" to type, "OBJECT" to "M31", "FILTER" to filter,
            "EXPTIME" to 300.0, "GAIN" to gain, "DATE-OBS" to "${night}T$time")

    /**
     * A master sits under Stacked, in a folder for its night, named by target and filter.
     */
    private fun master(night: String, filter: String) =
        fits(project.resolve("Stacked/$night/M31-$filter.fits"), "IMAGETYP" to "MASTER LIGHT", "OBJECT" to "M31", "FILTER" to filter)

    /** Three Ha and three OIII lights on one night, a dark, and two Ha lights on the next night. */
    private fun shootProject() {
        for (i in 1..3) light("2024-01-05", "ha$i.fits", "Ha", "22:0$i:00")
        // The third OIII frame uses gain 200, so that block mixes gains 100 and 200.
        for (i in 1..3) light("2024-01-05", "o$i.fits", "OIII", "23:0$i:00", gain = if (i == 3) 200 else 100)
        // The DARK placed among the lights must be split off as a calibration frame.
        light("2024-01-05", "dark.fits", "Ha", "23:30:00", type = "DARK")
        for (i in 1..2) light("2024-01-06", "ha$i.fits", "Ha", "22:0$i:00")
    }

    private fun statuses(review: ProcessingJobs.Review) =
        review.plan.sets.flatMap { set -> set.plan.blocks.map { "${set.plan.key.night} ${it.name}" to review.statusOf(StackedMasterRecord.unitOf(set.plan.key, it)) } }.toMap()

    @Test
    fun `a project's lights are planned per target and night, with calibration frames apart and the grouping notes`() {
        shootProject()
        val review = ProcessingJobs.review(project, "Ignored", pix, false)

        assertEquals(listOf("2024-01-05", "2024-01-06"), review.plan.sets.map { it.plan.key.night })
        assertEquals(listOf("Ha", "OIII"), review.plan.sets[0].plan.blocks.map { it.name })
        assertEquals(1, review.plan.calibrationFrames.size)
        assertTrue(review.plan.groupingNotes.any { it == "M31 stacks one master per night (2024-01-05, 2024-01-06)" })
        // Mixed gains are noted but still integrated together in one block.
        assertTrue(review.plan.sets[0].notes.any { it.startsWith("mixed gain integrated together in OIII (100, 200)") })
        // PixInsight needs three frames a filter: the second night's two Ha frames do not integrate.
        assertTrue(review.plan.sets[1].problem!!.startsWith("no filter has at least 3 frames (PixInsight's minimum)"))
        assertEquals(setOf("not stacked"), statuses(review).values.toSet())
    }

    @Test
    fun `masters under Stacked are recorded in the rig's index, read back as current, stale on other settings, missing when deleted`() {
        shootProject()
        master("2024-01-05", "Ha")
        master("2024-01-05", "OIII")

        // Two masters are found, one for each filter block that has a file.
        val recorded = ProcessingJobs.recordMasters(project, "Ignored", pix, false)
        assertEquals(2, recorded.size, recorded.toString())
        // The index is written as a JSON file at the rig root.
        assertTrue(Files.exists(dir.resolve("Rig1/nightfront-processing.json")))
        val current = ProcessingJobs.review(project, "Ignored", pix, false)
        assertEquals("current", statuses(current)["2024-01-05 Ha"])
        assertEquals(listOf("Stacked/2024-01-05/M31-Ha.fits"), current.masters.current.first { it.unit.filterKey == "Ha" }.paths)
        assertEquals(emptyList(), current.warnings)

        val siril = ProcessingJobs.review(project, "Ignored", CalibrationProfile.SIRIL, false)
        // The same frames under another profile make the recorded master stale and add a warning.
        assertEquals("stale", statuses(siril)["2024-01-05 Ha"])
        assertTrue("Stack: the 2024-01-05 Ha master was stacked with PixInsight; Stack now uses Siril" in siril.warnings)
        val withDrizzle = ProcessingJobs.review(project, "Ignored", pix, true)
        // Asking for drizzle warns about a master recorded with drizzle off.
        assertTrue("Stack: the 2024-01-05 OIII master was made with drizzle off" in withDrizzle.warnings)

        Files.delete(project.resolve("Stacked/2024-01-05/M31-Ha.fits"))
        val missing = ProcessingJobs.review(project, "Ignored", pix, false)
        // Deleting the file sends the block back to not stacked and adds a warning that it is
        // missing.
        assertEquals("not stacked", statuses(missing)["2024-01-05 Ha"])
        assertTrue("Stack: the 2024-01-05 Ha master is missing from Stacked\\ (deleted or moved?)" in missing.warnings)
    }

    @Test
    fun `a restack with fewer frames than the master's asks first`() {
        shootProject()
        master("2024-01-05", "Ha")
        ProcessingJobs.recordMasters(project, "Ignored", pix, false)
        // Together with the next two steps, this removes ha2 and ha3 and adds ha4. Of the three
        // frames in the master, only ha1 remains, so the stack would use ha1 and ha4, which is 2
        // frames.
        Files.delete(project.resolve("2024-01-05/Lights_Session_1/ha3.fits"))
        light("2024-01-05", "ha4.fits", "Ha", "22:09:00")
        Files.delete(project.resolve("2024-01-05/Lights_Session_1/ha2.fits"))

        val review = ProcessingJobs.review(project, "Ignored", pix, false)
        val ask = assertIs<StackRunRegistry.Decision.Ask>(review.decision)
        val thinning = ask.thinnings.single()
        assertEquals("Ha m31 (night 2024-01-05) was stacked from 3 frames; 2 of them are not calibrated now, so this stack would use 2.", thinning.describe())
        // An answer naming no unit still proceeds, but the thinning unit is refused.
        val answered = assertIs<StackRunRegistry.Decision.Proceed>(StackRunRegistry.decide(ask.thinnings, StackRunRegistry.Answer(emptySet())))
        assertEquals(setOf(thinning.unit), answered.refusedUnits())
        // The review reports the block as needing a restack.
        assertEquals("needs restack", statuses(review)["2024-01-05 Ha"])
    }

    @Test
    fun `the index is written and read back equal, a hand edit is picked up, an older build's fields are kept, a flush writes canonical JSON`() {
        Files.createDirectories(project)
        val entry = ProcessingJobs.projectOf(project)
        val key = ProjectKeys.keyOf(entry.id, project)
        val fingerprint = StackFingerprint("pixinsight", "0123456789abcdef")
        val master = StackedMaster(StackUnit("m31", "1x1", "Ha", "2024-01-05"), listOf("Stacked/2024-01-05/M31-Ha.fits"),
            listOf(1L, 2L), listOf(1L, 2L), "mono", stackedAtUtc = "2024-01-06T08:00:00Z", fingerprint = fingerprint)
        val index = ProcessingIndex(
            projects = mapOf(key to ProjectLink("m31", "north field", "T1", true)),
            stackedLights = mapOf(key to StackedLights(listOf(1L, 2L), "2024-01-06T08:00:00Z", listOf(master))),
            masterAnnotations = mapOf("$key/Ha" to MasterAnnotationDto(gain = 100, exposureSec = 300.0, filter = "Ha")),
        )
        // writeIndex is expected to return null here.
        assertNull(RigIndexStore.Instance.writeIndex(entry, index))
        val rig = entry.rig
        // Read back, the index equals what was written plus the current build in writtenByVersion.
        assertEquals(index.copy(writtenByVersion = AppVersion.current()), TreeIndexStore.read(rig))

        // An older build rewrites the file: no build stamp, no fingerprint, and one frame left in the master.
        val path = RigIndexStore.indexPath(rig)
        // This rewrite drops the fingerprint object, cuts integrated to one frame and removes the
        // build stamp.
        Files.writeString(path, Files.readString(path)
            .replace(Regex(""""fingerprint":\{[^}]*},"""), "")
            .replace(""""integrated":[1,2]""", """"integrated":[1]""")
            .replace(""","writtenByVersion":"${AppVersion.current()}"""", ""))
        val edited = TreeIndexStore.read(rig).stackedLights.getValue(key).masters.single()
        assertEquals(listOf(1L), edited.integrated)
        // The hand edit to integrated is taken, while the fingerprint survives even though the
        // file no longer holds it.
        assertEquals(fingerprint, edited.fingerprint)
        // Reading the rewritten file posts a notice that mentions an older build.
        assertTrue(Notices.posted.value.any { "older NightFront build" in it.toString() })

        TreeIndexStore.flush(rig)
        // After a flush, the file on disk is exactly the canonical JSON of what the index reads.
        assertEquals(TreeIndexStore.canonicalJson(TreeIndexStore.read(rig)), Files.readString(path))

        // A master of a build before nights gets the night its path names.
        val legacy = TreeIndexStore.parse("""{"stackedLights":{"p":{"masters":[{"unit":{"target":"m31","binning":null,"filterKey":"Ha"},""" +
            """"paths":["Stacked/2024-01-07/M31-Ha.fits"],"ranOver":[],"integrated":[]}]}}}""")
        assertEquals("2024-01-07", legacy.stackedLights.getValue("p").masters.single().unit.night)
    }

    @Test
    fun `an older build's master of several nights is found and its file removed from the Organize page`() {
        shootProject()
        // In the older layout, a master sits directly under Stacked and covers both nights.
        val old = fits(project.resolve("Stacked/M31-Ha.fits"), "IMAGETYP" to "MASTER LIGHT", "OBJECT" to "M31", "FILTER" to "Ha")
        val entry = ProcessingJobs.projectOf(project)
        val lights = ProcessingJobs.review(project, "Ignored", pix, false).lights.filter { it.filter == "Ha" }
        val times = lights.mapNotNull { it.dateObs?.toEpochMilli() }
        // The unit has no night and lists every Ha light's time as ran over and integrated.
        val legacy = StackedMaster(StackUnit("m31", null, "Ha"), listOf("Stacked/M31-Ha.fits"), times, times)
        assertNull(RigIndexStore.Instance.writeIndex(entry, ProcessingIndex(
            stackedLights = mapOf(ProjectKeys.keyOf(entry.id, project) to StackedLights(times, null, listOf(legacy))))))

        val files = OrganizeJobs.oldMasterFiles(project, "Ignored")
        assertEquals(listOf(old), files)
        // The return value names each removed file.
        assertEquals("Removed M31-Ha.fits.", OrganizeJobs.removeOldMasters(project, files))
        assertTrue(Files.notExists(old))
    }

    @Test
    fun `the rig store schema creates version 5 on an empty database and migrates an older one`() {
        // Lists the stacked_master column names, which are the second field of each table_info
        // row.
        fun columns(driver: JdbcSqliteDriver) = driver.executeQuery(null, "PRAGMA table_info(stacked_master)", { cursor ->
            QueryResult.Value(buildList { while (cursor.next().value) add(cursor.getString(1)!!) })
        }, 0).value

        assertEquals(5L, StoreDatabase.Schema.version)
        JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).use { fresh ->
            StoreDatabase.Schema.create(fresh)
            // A fresh database is created at the current version and ends with the three newest
            // columns.
            assertEquals(listOf("integer_resample", "unit_night", "fingerprint_json"), columns(fresh).takeLast(3))
        }
        JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).use { old ->
            StoreDatabase.Schema.migrate(old, 1, 2)
            old.execute(null, "INSERT INTO stacked_master (id, origin, updated_hlc, project_key, paths_json, ran_over_json, " +
                "integrated_json, drizzle, ord) VALUES ('k', 'here', 1, 'p', '[]', '[]', '[]', 0, 0)", 0)
            assertTrue("unit_night" !in columns(old))
            // Migrating the rest of the way adds the three newest columns to the existing table.
            StoreDatabase.Schema.migrate(old, 2, 5)
            assertEquals(listOf("integer_resample", "unit_night", "fingerprint_json"), columns(old).takeLast(3))
            val kept = old.executeQuery(null, "SELECT project_key, unit_night FROM stacked_master", { cursor ->
                cursor.next()
                QueryResult.Value(cursor.getString(0) to cursor.getString(1))
            }, 0).value
            // The old row survives the migration with unit_night null.
            assertEquals("p" to null, kept)
        }
    }

    @Test
    fun `registration residuals summarize the aligned frames but the reference, and rejection ids fall back to auto`() {
        val frames = listOf(
            RegisteredFrame("/r/ref.fits", "/o/ref.xisf", true, 0.0, 900),
            RegisteredFrame("/r/a.fits", "/o/a.xisf", true, 0.5, 120),
            RegisteredFrame("/r/b.fits", "/o/b.xisf", true, 1.5, 80),
            RegisteredFrame("/r/c.fits", null, false, 9.0, 3),
        )
        // Frame ref is the reference and c is not aligned, so only a and b count. Their residuals
        // of 0.5 and 1.5 give a median of 1.00 and a max of 1.50, and their pair counts of 120 and
        // 80 give a fewest of 80.
        val summary = RegistrationResiduals.summarize(frames, Path.of("/r/ref.fits"))!!
        assertEquals("registration residual median 1.00 px, max 1.50 px; fewest pairs 80 (2 frames)", summary.describe())
        // A lone unaligned frame with no reference gives no summary.
        assertNull(RegistrationResiduals.summarize(frames.takeLast(1), null))
        assertEquals("Rejection_ESD", RejectionMethod.fromId("esd").pjsrName)
        // Ids match case-sensitively: "ESD" is not known and falls back to AUTO.
        assertEquals(RejectionMethod.AUTO, RejectionMethod.fromId("ESD"))
    }
}
