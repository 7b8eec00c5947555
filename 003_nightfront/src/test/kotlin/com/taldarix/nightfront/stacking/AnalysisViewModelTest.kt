/*
 * Runs the analysis view model of an app state opened on a rig folder whose NINA logs cover two
 * nights. It checks per-night exposure and overhead totals, choosing recent nights or single
 * files, cancelling and unreadable logs. Other tests cover a remembered PHD2 folder, recorded
 * settings changes and eras, and the Processing batch over FITS subs. Each test points user.home
 * into the temporary folder and restores it afterwards, so stored state starts empty.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.ProcessingIndex

import com.taldarix.nightfront.processing.ProjectEntry

import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.ninalog.EraKinds
import com.taldarix.nightfront.ninalog.LogAnalyzer
import com.taldarix.nightfront.ninalog.Overhead
import com.taldarix.nightfront.ui.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AnalysisViewModelTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Holds the real user.home so tearDown can put it back.
     */
    private var home: String? = null
    private lateinit var config: File
    private val night5 = LocalDate.of(2024, 1, 5)
    private val night6 = LocalDate.of(2024, 1, 6)

    /**
     * One log line in the pipe-separated form the reader takes: time, level and three fixed
     * fields, then the message.
     */
    private fun line(time: String, message: String) = "$time|INFO|SequenceItem.cs|Execute|42|$message"

    @BeforeEach
    fun setUp() {
        home = System.getProperty("user.home")
        System.setProperty("user.home", dir.resolve("home").toString())
        val rig = Files.createDirectories(dir.resolve("rig"))
        // An empty session.json is enough to open the rig; its logs sit in the sibling nina-logs
        // folder.
        config = Files.writeString(rig.resolve("session.json"), "{}").toFile()
        val logs = Files.createDirectories(rig.resolve("nina-logs"))
        // Night of 2024-01-05: a 60 s slew, a 120 s autofocus, a 20 s dither and two 300 s
        // exposures, 600 s in all.
        Files.write(logs.resolve("20240105-210000-3.1.0.9001.log"), listOf(
            line("2024-01-05T21:00:00.0000", "Slewing from RA: 10:00:00 to RA: 11:00:00"),
            line("2024-01-05T21:01:00.0000", "Slew finished"),
            line("2024-01-05T21:01:10.0000", "Starting AutoFocus"),
            line("2024-01-05T21:03:10.0000", "AutoFocus completed"),
            line("2024-01-05T21:03:20.0000", "Starting Exposure - Exposure Time: 300s; Filter: L"),
            line("2024-01-05T21:08:25.0000", "Dither"),
            line("2024-01-05T21:08:45.0000", "Dither settled"),
            line("2024-01-05T21:08:50.0000", "Starting Exposure - Exposure Time: 300s; Filter: L"),
        ))
        // Night of 2024-01-06: 30 s to start guiding and one 120 s exposure.
        Files.write(logs.resolve("20240106-203000-3.1.0.9001.log"), listOf(
            line("2024-01-06T20:30:00.0000", "Starting guiding"),
            line("2024-01-06T20:30:30.0000", "Guiding started"),
            line("2024-01-06T20:31:00.0000", "Starting Exposure - Exposure Time: 120s; Filter: Ha"),
        ))
        // Past midnight: still the night of 2024-01-06.
        Files.write(logs.resolve("20240107-013000-3.1.0.9001.log"), listOf(
            line("2024-01-07T01:30:00.0000", "Meridian flip started"),
            line("2024-01-07T01:35:00.0000", "Meridian flip completed"),
            line("2024-01-07T01:35:10.0000", "Starting Exposure - Exposure Time: 120s; Filter: Ha"),
        ))
    }

    @AfterEach
    fun tearDown() {
        System.setProperty("user.home", home!!)
    }

    /**
     * Every AppState built here opens the same session.json, so a second one sees what the first
     * stored.
     */
    private fun app(scope: CoroutineScope) = AppState(scope).also { it.openConfig(config) }

    /**
     * Polls every 10 ms and fails after 10 s.
     */
    private suspend fun until(condition: () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(10) }

    /**
     * Fails unless the phase is Done, then yields its result.
     */
    private fun done(vm: AnalysisViewModel) = assertIs<AnalysisStatus.Done>(vm.phase).result

    @Test
    fun `two nights of logs give two nights with their exposure and overhead totals`() = runBlocking {
        val vm = app(this).analysis
        vm.refreshFolderState()
        vm.selectRecent(2)
        vm.analyzeAll()!!.join()
        val nights = done(vm).nights
        assertEquals(listOf(night5, night6), nights.map { it.date })
        assertEquals(600.0, nights[0].exposureSeconds)
        // Each overhead is the time from its start line to its end line, e.g. the autofocus from
        // 21:01:10 to 21:03:10 is 120 s.
        assertEquals(mapOf(Overhead.SLEW to 60.0, Overhead.AUTOFOCUS to 120.0, Overhead.DITHER to 20.0), nights[0].overheadSeconds)
        assertEquals(240.0, nights[1].exposureSeconds)
        assertEquals(mapOf(Overhead.GUIDING to 30.0, Overhead.FLIP to 300.0), nights[1].overheadSeconds)
        // The overheads of both nights add to 60 + 120 + 20 + 30 + 300 = 530 s, which is 0.147 h,
        // shown rounded as 0.15 h.
        assertTrue(done(vm).reportText().contains("all overheads: 0.15 h"))
    }

    @Test
    fun `most recent 1 reads only the last night, with both of its files`() = runBlocking {
        val vm = app(this).analysis
        vm.refreshFolderState()
        vm.selectRecent(1)
        vm.analyzeAll()!!.join()
        assertEquals(listOf(night6), done(vm).nights.map { it.date })
        // The later night spans two files: the one from 20:30 and the one after midnight.
        assertEquals(2, vm.logFiles.size)
    }

    @Test
    fun `hand-picked log and plan files are analyzed`() = runBlocking {
        val vm = app(this).analysis
        val plan = Files.writeString(dir.resolve("plan.json"), "{}")
        // Only the 2024-01-05 log is given, so only that night comes out, and the plan file is
        // named in the report.
        vm.analyzeFiles(listOf(config.toPath().resolveSibling("nina-logs").resolve("20240105-210000-3.1.0.9001.log")), listOf(plan))!!.join()
        assertEquals(listOf(night5), done(vm).nights.map { it.date })
        assertTrue(done(vm).reportText().contains("Plan files: plan.json"))
    }

    @Test
    fun `a cancelled analysis ends Cancelled`() = runBlocking {
        val vm = app(this).analysis
        val started = CountDownLatch(1)
        val gate = CountDownLatch(1)
        // The analyzer passed in blocks on gate after signalling started, so the cancel lands
        // while the analysis is running.
        val job = vm.analyzeFolder({ settings, reporter ->
            started.countDown()
            gate.await()
            LogAnalyzer.analyze(settings, reporter)
        })!!
        // Waits on the IO dispatcher so the runBlocking thread is not held while the analysis
        // starts.
        withContext(Dispatchers.IO) { started.await() }
        vm.cancelAnalysis()
        gate.countDown()
        job.join()
        assertEquals(AnalysisStatus.Cancelled, vm.phase)
    }

    @Test
    fun `a night whose log is unreadable is reported, not fatal`() = runBlocking {
        // A third, earlier log for 2024-01-04 whose bytes cannot be read as text; it sorts first,
        // so its night is nights[0] and 2024-01-05 moves to nights[1].
        Files.write(config.toPath().resolveSibling("nina-logs").resolve("20240104-210000-3.1.0.9001.log"), byteArrayOf(0xC3.toByte(), 0x28, 0xFF.toByte(), 0x0A))
        val vm = app(this).analysis
        vm.refreshFolderState()
        vm.selectRecent(3)
        vm.analyzeAll()!!.join()
        val nights = done(vm).nights
        assertEquals(3, nights.size)
        assertEquals(1, nights[0].unreadable.size)
        assertEquals(600.0, nights[1].exposureSeconds)
        assertTrue(done(vm).reportText().contains("could not read 20240104-210000"))
    }

    @Test
    fun `the PHD2 folder is remembered for the rig and gives the guiding time`() = runBlocking {
        val phd2 = Files.createDirectories(dir.resolve("phd2"))
        // The guide log runs from 20:30:30 to 21:30:30, one hour, which is the 3600 s asserted
        // below.
        Files.write(phd2.resolve("PHD2_GuideLog_2024-01-06_202900.txt"), listOf(
            "Guiding Begins at 2024-01-06 20:30:30", "Frame,Time,mount", "Guiding Ends at 2024-01-06 21:30:30",
        ))
        // The folder is set through one AppState and read back through a fresh one, which shows it
        // was remembered.
        assertTrue(app(this).analysis.applyFolder(phd2))
        val vm = app(this).analysis
        vm.refreshFolderState()
        assertEquals(phd2, vm.phd2LogsFolder)
        vm.analyzeAll()!!.join()
        assertEquals(3600.0, done(vm).nights.single().guidedSeconds)
        // Clearing the folder also removes the stored path under "session".
        vm.clearFolder()
        assertNull(vm.phd2LogsFolder)
        assertNull(AppMessages.store().outputPaths["session"])
    }

    @Test
    fun `settings changes and eras are recorded and the totals and chart rebuilt`() = runBlocking {
        val app = app(this)
        val vm = app.analysis
        vm.startExport()
        // Export reloads in the background, so the test waits for reloading to end before reading
        // the stored nights.
        until { !vm.reloading }
        assertEquals(setOf(night5, night6), vm.summary!!.storedNights.keys)
        vm.selectRecent(2)
        // The settings before the change are captured first, so applySettings can compare old and
        // new.
        val old = createStoredSettings(app)
        app.putSettingsTable("zone = UTC\nfilters = L")
        vm.applySettings(createStoredSettings(app), old)!!.join()
        // "—" marks a setting with no earlier value.
        assertEquals(mapOf("zone" to "— → UTC", "filters" to "— → L"), vm.summary!!.changes.single().changes)
        assertTrue(vm.recordEraWithKinds(night6, "L300", EraKinds(listOf("camera"))))
        until { vm.summary!!.eras.isNotEmpty() }
        val chart = assertNotNull(vm.buildChart())
        // Recording an era on 2024-01-06 splits the chart into eras 0 and 1; the first point is
        // 2024-01-05's 600 s expressed as hours.
        assertEquals(listOf(0, 1), chart.points.map { it.era })
        assertEquals(600.0 / 3600, chart.points[0].exposureHours)
        // Recording an era on 2024-01-05 drops that night from the daily totals, and
        // computeDailyTotals agrees.
        assertTrue(vm.recordEra(night5))
        until { night5 !in vm.dailyTotals }
        assertEquals(setOf(night6), vm.computeDailyTotals().keys)
    }

    @Test
    fun `nights and the PHD2 folder stored before the table named a rig stay with the rig`() = runBlocking {
        val app = app(this)
        val vm = app.analysis
        val phd2 = Files.createDirectories(dir.resolve("phd2"))
        // The folder is set while the table names no rig, before rig = TestRig is added below.
        assertTrue(vm.applyFolder(phd2))
        until { !vm.reloading }
        val old = createStoredSettings(app)
        app.putSettingsTable("rig = TestRig")
        vm.applySettings(createStoredSettings(app), old)!!.join()
        vm.selectRecent(2)
        assertEquals(setOf(night5, night6), vm.computeDailyTotals().keys)
        assertEquals(phd2, vm.phd2LogsFolder)
        vm.startExport()
        until { !vm.reloading }
        // Export after the rig is named records no new nights, yet both nights stay stored.
        assertEquals(0, vm.result!!.recorded)
        assertEquals(setOf(night5, night6), vm.summary!!.storedNights.keys)
    }

    @Test
    fun `the Processing batch sums the subs of the checked projects by filter`() = runBlocking {
        val project = Files.createDirectories(dir.resolve("projects/rigA/m42"))
        // A header-only FITS sub with filter Ha and a 300 s exposure; each card is padded to 80
        // characters and the whole to one 2880-byte block.
        val cards = listOf("SIMPLE  =                    T", "FILTER  = 'Ha      '", "EXPTIME =                300.0", "DATE-OBS= '2024-01-06T22:00:00'", "END")
        Files.write(project.resolve("light_001.fits"), cards.joinToString("") { it.padEnd(80) }.padEnd(2880).toByteArray())
        AppMessages.putSetting(AppSettings.PROJECTS_ROOT, dir.resolve("projects").toString())
        val app = app(this)
        // OIII is listed but has no subs, so its series comes out at 0.0.
        app.putSettingsTable("filters = Ha, OIII")
        app.analysis.startProcessing()!!.join()
        val loaded = assertIs<ForecastSource.Loaded>(app.analysis.runState)
        assertEquals("Ha", loaded.chosen?.api)
        assertEquals(1, loaded.atoms.single().subs)
        assertEquals(mapOf("Ha" to 300.0, "OIII" to 0.0), loaded.projects.single().series)

        // Read again from the rig's index, which names the project: the batch's key takes that name.
        AppMessages.putSetting(AppSettings.OUTPUT_ROOT, dir.resolve("out").toString())
        // An entry named m42 in rigA; the index maps m42 to Orion, so the label becomes rigA/Orion
        // and that name is also written into sub-records.csv under the output root.
        val entry = ProjectEntry("m42", "m42", "rigA", project.parent)
        app.analysis.startProcessingFrom(listOf(entry), mapOf(entry to ProcessingIndex(projectNames = mapOf("m42" to "Orion"))))!!.join()
        val fromIndex = assertIs<ForecastSource.Loaded>(app.analysis.runState)
        assertEquals("rigA/Orion", fromIndex.projects.single().label)
        assertTrue(Files.readString(dir.resolve("out/sub-records.csv")).contains("rigA/Orion,light_001.fits,Ha,300.0"))
    }
}
