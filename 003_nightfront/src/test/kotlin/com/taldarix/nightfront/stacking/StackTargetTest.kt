/*
 * Runs whole stacking jobs through StackingCoordinator on 128×128 16-bit FITS frames that are
 * written byte by byte, then reads master pixels back with a small header parser. shoot() lays out
 * one night of lights, darks and flats. stack() starts a run and joins it. recorded() reads the
 * rig index entry that a finished run leaves, and it is null when no master was recorded. The
 * tests cover the SIRIL and PIXINSIGHT profiles, drizzle, Organize filing, the processing-run
 * lock, a remote host, object-name rulings and a stopped run. After each test closeStore closes
 * the rig's session, which recorded() reaches through the shared RigIndexStore.Instance.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.CalibrationProfile
import com.taldarix.nightfront.processing.CommitOptions
import com.taldarix.nightfront.processing.LiveEngineProcesses
import com.taldarix.nightfront.processing.NightInboxSorter
import com.taldarix.nightfront.processing.ProjectEntry
import com.taldarix.nightfront.processing.ProjectKeys
import com.taldarix.nightfront.processing.ProjectObjectNames
import com.taldarix.nightfront.processing.Rig
import com.taldarix.nightfront.processing.RigIndexStore
import com.taldarix.nightfront.processing.RunLock
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.calibration.FitsImage
import com.taldarix.nightfront.processing.treeindex.OpenSessions
import com.taldarix.nightfront.remote.LocalStackServer
import com.taldarix.nightfront.remote.RemoteStacker
import com.taldarix.nightfront.remote.StackIngestPlan
import com.taldarix.nightfront.ui.OrganizeJobs
import kotlinx.serialization.json.Json
import stubs.stackhost.StackHostServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneOffset
import kotlin.math.exp
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class StackTargetTest {
    @TempDir
    lateinit var dir: Path

    private val project get() = dir.resolve("Rig1").resolve("M31")
    private val size = 128

    @AfterEach
    fun closeStore() = OpenSessions.close(Rig(dir.resolve("Rig1")).id)

    /**
     * A 16-bit FITS image of [size]² pixels: [level] plus a grid of 25 stars, with a little noise, times a
     * left-to-right [gradient] of that share across the image, on a [pedestal].
     */
    private fun frame(
        path: Path, type: String, level: Double, stars: Boolean, time: String, seed: Int, objectName: String = "M31",
        gradient: Double = 0.0, pedestal: Double = 0.0,
    ): Path {
        // Cards are in 80-column FITS form. BITPIX 16 with BZERO 32768 stores each ADU value as a
        // signed short shifted down by 32768, NAXIS1 and NAXIS2 carry size right-aligned in 20
        // columns, and END closes the header.
        val cards = listOf("SIMPLE  =                    T", "BITPIX  =                   16", "NAXIS   =                    2",
            "NAXIS1  = %20d".format(size), "NAXIS2  = %20d".format(size), "BZERO   =                32768",
            "IMAGETYP= '$type'", "OBJECT  = '$objectName'", "FILTER  = 'Ha'", "EXPTIME =                300.0",
            "XBINNING=                    1", "YBINNING=                    1", "DATE-OBS= '2024-01-05T$time'", "END")
        // Fourteen 80-character cards make 1120 characters, padded with spaces to one 2880-byte
        // block.
        val header = StringBuilder(cards.joinToString("") { it.padEnd(80) })
        while (header.length % 2880 != 0) header.append(' ')
        val random = Random(seed)
        // The data is padded to whole 2880-byte blocks: 128 × 128 × 2 = 32768 bytes rounds up to
        // 12 blocks, or 34560 bytes.
        val data = ByteBuffer.allocate((size * size * 2 + 2879) / 2880 * 2880)
        for (y in 0 until size) for (x in 0 until size) {
            // Uniform noise of ±3 around level comes from a generator seeded per frame, so the
            // files differ from each other but every rerun is the same.
            var v = level + random.nextDouble(-3.0, 3.0)
            if (stars) for (i in 0 until 25) {
                // Stars sit on a 5×5 grid, 24 pixels apart from (16, 16), each nudged by up to 4
                // pixels; star 6, for example, lands at (42, 43).
                val sx = 16 + 24 * (i % 5) + (i * 7) % 5
                val sy = 16 + 24 * (i / 5) + (i * 3) % 5
                // Each star has a Gaussian profile with peak 3000 + 700 i, from 3000 for star 0 to
                // 19800 for star 24.
                v += (3000 + 700 * i) * exp(-((x - sx) * (x - sx) + (y - sy) * (y - sy)) / 4.5)
            }
            // The value is multiplied by 1 + gradient × (x − 64) / 128, which for 0.5 gives 0.75
            // at column 0 and about 1.25 at column 127; the pedestal is added afterwards and is
            // not scaled.
            v = pedestal + v * (1 + gradient * (x - size / 2.0) / size)
            // The value is clamped to 0..65535 and then shifted by BZERO, so 1100 is stored as
            // −31668; putShort writes big-endian, the byte order FITS uses.
            data.putShort((v.toInt().coerceIn(0, 65535) - 32768).toShort())
        }
        Files.createDirectories(path.parent)
        return Files.write(path, header.toString().toByteArray(Charsets.US_ASCII) + data.array())
    }

    /** The pixel (x, y) of a 16-bit or 32-bit float FITS image, in ADU. */
    private fun pixel(path: Path, x: Int, y: Int): Double {
        val bytes = Files.readAllBytes(path)
        var end = 0
        val cards = HashMap<String, String>()
        while (true) {
            // Reads 80-byte cards until the one that begins with END; only cards with '=' in
            // column 8 are kept, and their values are cut at the first '/'.
            val card = String(bytes, end, 80, Charsets.US_ASCII); end += 80
            if (card.startsWith("END ")) break
            if (card.length > 10 && card[8] == '=') cards[card.substring(0, 8).trim()] = card.substring(10).substringBefore('/').trim()
        }
        // Rounds up to the end of the header's last 2880-byte block, where the data starts.
        end = (end + 2879) / 2880 * 2880
        val width = cards.getValue("NAXIS1").toInt()
        // The buffer wraps the whole array, so absolute getShort and getFloat count from the array
        // start; that is why end is added to each offset.
        val buffer = ByteBuffer.wrap(bytes, end, bytes.size - end)
        val zero = cards["BZERO"]?.toDouble() ?: 0.0
        return when (cards.getValue("BITPIX").toInt()) {
            // The index is row-major, y × width + x. A 16-bit value is the signed short plus
            // BZERO, which gives back the ADU that frame() wrote; a float is multiplied by 65535
            // to put it on the same ADU scale.
            16 -> buffer.getShort(end + 2 * (y * width + x)) + zero
            else -> buffer.getFloat(end + 4 * (y * width + x)) * 65535.0
        }
    }

    private fun shoot() {
        val night = project.resolve("2024-01-05")
        // Lights at 1100, 1200 and 1300 carry stars, while darks at 100 and flats at 20000 do not;
        // there are three of each, with distinct seeds and times.
        for (i in 0..2) frame(night.resolve("Lights/m31-$i.fits"), "LIGHT", 1100.0 + 100 * i, true, "22:0$i:00", i)
        for (i in 0..2) frame(night.resolve("Darks/dark-$i.fits"), "DARK", 100.0, false, "23:0$i:00", 10 + i)
        for (i in 0..2) frame(night.resolve("Flats/flat-$i.fits"), "FLAT", 20000.0, false, "23:1$i:00", 20 + i)
    }

    /**
     * Looks up the stacked-lights entry under the M31 project key; null means no run has recorded
     * a master for it.
     */
    private fun recorded() = RigIndexStore.Instance.sessionFor(ProjectEntry("M31", "M31", "Rig1", dir.resolve("Rig1")))
        .index.stackedLights[ProjectKeys.keyOf("M31", project)]

    /**
     * Blocks until the job has joined; unlike the remote test, it passes an empty address and no
     * target.
     */
    private fun stack(coordinator: StackingCoordinator, engine: CalibrationProfile = CalibrationProfile.SIRIL, settings: StackingSettings = StackingSettings.defaults()) =
        runBlocking { coordinator.startStacking(this, project, "M31", engine, settings, "Ignored", "", null).join() }

    private val standIn = Path.of("../stubs/pixinsight").toAbsolutePath().normalize()

    @Test
    fun `a target's lights are calibrated and stacked by Siril into a master that the index records`() {
        shoot()
        val coordinator = StackingCoordinator(LocalStackServer(LiveEngineProcesses()))
        stack(coordinator)

        val master = project.resolve("Stacked/2024-01-05/M31-Ha.fit")
        // The log lines become the failure message, so a missing master shows what the engine
        // printed.
        assertTrue(Files.isRegularFile(master), coordinator.log.lines().joinToString("\n"))
        // Dark-subtracted (100) under a flat field, the mean of the three lights' sky (1100, 1200, 1300).
        assertEquals(1100.0, pixel(master, 4, 64), 6.0)
        val lights = recorded()!!
        assertEquals(listOf("Stacked/2024-01-05/M31-Ha.fit"), lights.masters.single().paths)
        assertEquals(3, lights.masters.single().integrated.size)
        val lastRun = coordinator.lastRun!!
        assertTrue(lastRun.startsWith("M31 on Siril: 1 of 1 master(s) stacked"), lastRun)
        // lastRun ends with "(run folder <path>)", and that path is cut out to find
        // stack-result.json, which must carry finishedAt.
        val run = Path.of(lastRun.substringAfter("(run folder ").removeSuffix(")"))
        assertTrue(Files.readString(run.resolve("stack-result.json")).contains("\"finishedAt\""))
    }

    @Test
    fun `a master stacked with Siril is stale under PixInsight and is stacked again`() {
        shoot()
        val coordinator = StackingCoordinator(LocalStackServer(LiveEngineProcesses(pixInsight = standIn)))
        stack(coordinator)
        // The PIXINSIGHT run must record a different fingerprint from the SIRIL one, which shows
        // the master was stacked again rather than kept.
        val siril = recorded()!!.masters.single().fingerprint
        stack(coordinator, CalibrationProfile.PIXINSIGHT)
        val master = recorded()!!.masters.single()
        assertNotEquals(siril, master.fingerprint, coordinator.log.lines().joinToString("\n"))
        assertEquals(3, master.integrated.size)
    }

    @Test
    fun `a master stacked with drizzle is twice the size of its frames, with either engine`() {
        shoot()
        val coordinator = StackingCoordinator(LocalStackServer(LiveEngineProcesses(pixInsight = standIn)))
        val master = project.resolve("Stacked/2024-01-05/M31-Ha.fit")
        for (engine in listOf(CalibrationProfile.SIRIL, CalibrationProfile.PIXINSIGHT)) {
            // The master is deleted before each engine runs, so the file check cannot pass on the
            // previous engine's master.
            Files.deleteIfExists(master)
            stack(coordinator, engine, StackingSettings.defaults().copy(isDrizzleEnabled = true))
            assertTrue(Files.isRegularFile(master), coordinator.log.lines().joinToString("\n"))
            // Drizzle doubles the width, from 128 to 256.
            assertEquals(2 * size, FitsImage.read(master).width)
            assertTrue(recorded()!!.masters.single().drizzle)
        }
    }

    @Test
    fun `a night filed by Organize is stacked with the flats and master dark of its Calibration folder`() {
        val inbox = dir.resolve("inbox")
        // The lights are a pedestal of 100 plus 1000 under gradient 0.5. The master dark of 100
        // takes the pedestal off, and flats with the same gradient divide the slope out.
        for (i in 0..2) frame(inbox.resolve("m31-$i.fits"), "LIGHT", 1000.0, true, "22:0$i:00", i, gradient = 0.5, pedestal = 100.0)
        frame(inbox.resolve("dark.fits"), "Master Dark", 100.0, false, "23:00:00", 10)
        for (i in 0..2) frame(inbox.resolve("flat-$i.fits"), "FLAT", 20000.0, false, "23:1$i:00", 20 + i, gradient = 0.5)
        NightInboxSorter.apply(OrganizeJobs.planOrganize(inbox, project, "Ignored", ZoneOffset.UTC), inbox, CommitOptions())
        val coordinator = StackingCoordinator(LocalStackServer(LiveEngineProcesses()))
        stack(coordinator)

        val master = project.resolve("Stacked/2024-01-05/M31-Ha.fit")
        assertTrue(Files.isRegularFile(master), coordinator.log.lines().joinToString("\n"))
        // The dark taken off and the gradient divided out: the sky is even.
        assertEquals(1000.0, pixel(master, 4, 64), 30.0)
        assertEquals(1000.0, pixel(master, 124, 64), 30.0)
    }

    @Test
    fun `a PixInsight stack is refused, naming the holder, while a solve holds the processing-run lock`() {
        shoot()
        val coordinator = StackingCoordinator(LocalStackServer(LiveEngineProcesses(pixInsight = standIn)))
        // tryRun holds the lock while the stack runs inside it, so the PIXINSIGHT run must be
        // refused, log the holder's label and record nothing.
        RunLock.tryRun("a Sky page solve") { stack(coordinator, CalibrationProfile.PIXINSIGHT) }
        assertTrue(coordinator.log.lines().any { "a Sky page solve is using it" in it }, coordinator.log.lines().joinToString("\n"))
        assertEquals(null, recorded())
    }

    @Test
    fun `a target sent to a remote host arrives there as its ingest plan with the frames and calibration files`() {
        shoot()
        val host = StackHostServer(dir.resolve("host"))
        // start returns the port the host listens on.
        val address = "http://127.0.0.1:${host.start()}"
        try {
            val coordinator = StackingCoordinator(LocalStackServer(LiveEngineProcesses()))
            // candidates lists the host's targets for the object; passing the single one as target
            // sends the run to the remote host.
            val target = RemoteStacker.candidates(address, "M31", "M31")!!.single()
            runBlocking {
                coordinator.startStacking(this, project, "M31", CalibrationProfile.SIRIL, StackingSettings.defaults(), "Ignored", address, target).join()
            }
            // The summary must end with the size of the single plan.json the host received and 9
            // frames, which are the three lights, three darks and three flats.
            assertTrue(coordinator.log.summary!!.endsWith("plan of ${Files.size(Files.walk(dir.resolve("host")).use { w -> w.filter { it.endsWith("plan.json") }.toList() }.single())} bytes and 9 frame(s)"),
                coordinator.log.lines().joinToString("\n"))
            val plan = Json.decodeFromString<StackIngestPlan>(Files.readString(Files.walk(dir.resolve("host")).use { w -> w.filter { it.endsWith("plan.json") }.toList() }.single()))
            // There is one group holding one master built from the three lights.
            assertEquals("m31-2024-01-05-1x1", plan.groups.single().name)
            assertEquals(3, plan.groups.single().masters.single().frames.size)
            // A remote run records no master in the local index.
            assertEquals(null, recorded())

            // A host that no longer takes the stack is reported as the remote host's failure.
            host.stop()
            runBlocking {
                coordinator.startStacking(this, project, "M31", CalibrationProfile.SIRIL, StackingSettings.defaults(), "Ignored", address, target).join()
            }
            // The second run, after the host has stopped, must log a line that opens with the
            // warning sign and the remote-host wording.
            assertTrue(coordinator.log.lines().any { it.startsWith("⚠ The remote host failed: The stack failed") }, coordinator.log.lines().joinToString("\n"))
        } finally {
            // Stopping here also covers the case where an assertion fails first, so on the success
            // path stop is called twice.
            host.stop()
        }
    }

    @Test
    fun `other object names wait for a ruling, and a ruling to leave them out stacks the target alone`() {
        shoot()
        // A light with a different OBJECT in the same night makes the first run wait for a ruling
        // and record nothing.
        frame(project.resolve("2024-01-05/Lights/ngc-0.fits"), "LIGHT", 1150.0, true, "22:05:00", 5, objectName = "NGC 7000")
        val coordinator = StackingCoordinator(LocalStackServer(LiveEngineProcesses()))
        stack(coordinator)
        val others = coordinator.pendingNames!!.decision.others().toList()
        assertEquals(1, others.size)
        assertEquals(null, recorded())
        // The ruling skips every other name for the project; the second run then clears
        // pendingNames and integrates only the three M31 lights.
        coordinator.ruleNames(project, ProjectObjectNames(skip = others))
        stack(coordinator)
        assertEquals(null, coordinator.pendingNames)
        assertEquals(3, recorded()!!.masters.single().integrated.size, coordinator.log.lines().joinToString("\n"))
    }

    @Test
    fun `a stopped run records no master`() {
        shoot()
        val coordinator = StackingCoordinator(LocalStackServer(LiveEngineProcesses()))
        runBlocking {
            val job = coordinator.startStacking(this, project, "M31", CalibrationProfile.SIRIL, StackingSettings.defaults(), "Ignored", "", null)
            // Stop once Siril runs.
            while (coordinator.log.lines().none { it.startsWith("log: Running command") }) delay(5)
            coordinator.stop()
            job.join()
        }
        assertEquals(null, recorded())
        assertFalse(Files.exists(project.resolve("Stacked/2024-01-05/M31-Ha.fit")))
        assertEquals("Stopped: no master was recorded", coordinator.log.summary, coordinator.log.lines().joinToString("\n"))
    }
}
