/*
 * Exercises StackingCoordinator's calibration paths end to end on small synthetic FITS files
 * written under a temp dir. Each test writes frames, builds FrameConfig entries that point at
 * master files, runs calibrateFrames under runBlocking and reads the calibrated pixels back to
 * check the arithmetic. The flat-blink test depends on call order. The lights are calibrated
 * first, and their calibrated map is captured in a Snapshot. A draft naming the rejected flat is
 * then set, and only after that does commitFlatBlink move the flat, rebuild the master and call
 * back to recalibrate. The other tests reach calibration through Organize filing or through
 * failure reporting.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.BatchResult
import com.taldarix.nightfront.processing.CommitOptions
import com.taldarix.nightfront.processing.FrameReaders
import com.taldarix.nightfront.processing.FrameRemovalPlanner
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.NightInboxSorter
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.calibration.CalibrationMasters
import com.taldarix.nightfront.processing.calibration.CalibrationOutcome
import com.taldarix.nightfront.processing.calibration.FitsImage
import com.taldarix.nightfront.ui.CalibrationJobs
import com.taldarix.nightfront.ui.OrganizeJobs
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneOffset
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class BlinkAndCalibrationTest {
    @TempDir
    lateinit var dir: Path

    /**
     * project and night are getters, so each read resolves against the dir injected for the
     * current test.
     */
    private val project get() = dir.resolve("Rig1").resolve("M31")
    private val night get() = project.resolve("2024-01-05")

    /**
     * Writes a size×size image in which every pixel is level, with IMAGETYP, OBJECT, FILTER and
     * DATE-OBS cards, then reads it back as a LightFrame; the !! fails the test at once if the
     * reader returns null.
     */
    private fun frame(path: Path, type: String, level: Double, time: String, size: Int = 32): LightFrame {
        FitsImage(size, size, DoubleArray(size * size) { level }, listOf("IMAGETYP= '$type'", "OBJECT  = 'M31'", "FILTER  = 'Ha'",
            "DATE-OBS= '2024-01-05T$time'")).write(path, true)
        return FrameReaders.shared().read(path)!!
    }

    @Test
    fun `a flat blink commit moves the rejected flat aside, rebuilds the master from the rest and calibrates its lights again`() {
        // Flats 0 to 2 sit at 20000, 20001 and 20002 and flat 3 at 40000, so flat 3 is the outlier
        // the blink rejects, and a master rebuilt from the three kept flats averages 20001.
        val flats = (0..3).map { frame(night.resolve("Flats/flat-$it.fits"), "FLAT", if (it == 3) 40000.0 else 20000.0 + it, "23:1$it:00") }
        val light = frame(night.resolve("Lights/m31-0.fits"), "LIGHT", 1000.0, "22:00:00")
        val master = project.resolve("Masters/flat-Ha.fits")
        // Alternating 10000 and 30000 pixels average 20000, so the even pixel 0 of a 1000 light
        // calibrates to 1000 × 20000 / 10000 = 2000 before the commit.
        FitsImage(32, 32, DoubleArray(32 * 32) { i -> if (i % 2 == 0) 10000.0 else 30000.0 }, emptyList()).write(master, false)
        val coordinator = StackingCoordinator(com.taldarix.nightfront.remote.LocalStackServer(com.taldarix.nightfront.processing.NoStackRunner))
        val filing = OrganizeJobs.filingContext("M31", ZoneOffset.UTC)
        val calibratedDir = project.resolve("Calibrated")
        // The restage callback below reuses this config; because it names the master by path,
        // recalibration picks up whatever commitFlatBlink has written there.
        val config = StackingCoordinator.FrameConfig(light, StackingSettings.defaults(), null, calibratedDir, "Lights", CalibrationMasters(null, master))
        runBlocking { coordinator.calibrateFrames(listOf(config), filing) }
        val copy = coordinator.calibrated.getValue(light.path).calibrated
        assertEquals(2000.0, FitsImage.read(copy).pixels[0], 0.01)
        // The draft built from this snapshot marks flat 3 for rejection, and commitFlatBlink is
        // handed the same snapshot.
        val snapshot = StackingCoordinator.CommitState.Snapshot(master, coordinator.calibrated)
        coordinator.updateDraft(StackingCoordinator.CommitDraft(snapshot, setOf(flats[3].path)))
        val staged = ArrayList<Path>()

        runBlocking {
            // The callback receives the lights to restage, records their paths and recalibrates
            // them; its count of Calibrated outcomes surfaces as committed.restaged.calibrated.
            coordinator.commitFlatBlink(this, snapshot, StackingCoordinator.CommitContext(master, flats, listOf(light), project, "Ignored")) { lights ->
                staged += lights.map { it.path }
                val outcomes = runBlocking { coordinator.calibrateFrames(lights.map { config }, filing) }
                BatchResult(outcomes.count { it is CalibrationOutcome.Calibrated }, emptyList())
            }.join()
        }

        assertEquals(emptyList(), coordinator.errors)
        assertFalse(Files.exists(flats[3].path))
        // Exactly one file is moved, and it must land in a folder named Ignored.
        val moved = coordinator.committed!!.moved.single()
        assertTrue(Files.exists(moved) && moved.parent.fileName.toString() == "Ignored", "$moved")
        // The rebuilt master is the mean of 20000, 20001 and 20002, which is 20001 everywhere, so
        // the recalibrated light becomes 1000 × 20001 / 20001 = 1000.
        assertEquals(20001.0, FitsImage.read(master).pixels[0], 0.01)
        assertEquals(listOf(light.path), staged)
        assertEquals(1, coordinator.committed!!.restaged.calibrated)
        // Calibrated again with the rebuilt, even master flat.
        assertEquals(1000.0, FitsImage.read(copy).pixels[0], 0.01)
        // After a successful commit, the draft's key may differ from the snapshot only in members;
        // every other field is kept.
        assertEquals(snapshot.copy(members = coordinator.currentDraft()!!.key.let { (it as StackingCoordinator.CommitState.Snapshot).members }),
            coordinator.currentDraft()!!.key)

        // A commit that fails with an error (the ignored folder already holds that name) puts the draft back on its snapshot.
        Files.copy(flats[2].path, moved.resolveSibling(flats[2].path.fileName))
        // An empty calibrated map leaves no lights to restage, and the callback reports zero.
        val again = StackingCoordinator.CommitState.Snapshot(master, emptyMap())
        coordinator.updateDraft(StackingCoordinator.CommitDraft(again, setOf(flats[2].path)))
        runBlocking {
            coordinator.commitFlatBlink(this, again, StackingCoordinator.CommitContext(master, flats.take(3), listOf(light), project, "Ignored")) {
                BatchResult(0, emptyList())
            }.join()
        }
        // errors was empty after the first commit, so this single entry comes from the second
        // commit.
        assertEquals(1, coordinator.errors.size)
        assertEquals(again, coordinator.currentDraft()!!.key)
    }

    @Test
    fun `lights filed by Organize are calibrated with the flats of their own filter from the Calibration folder`() {
        val inbox = dir.resolve("inbox")
        // level receives the pixel's column (index mod 32), so every row repeats the same
        // left-to-right profile.
        fun image(name: String, type: String, filter: String, time: String, level: (Int) -> Double) = FitsImage(32, 32, DoubleArray(32 * 32) { level(it % 32) },
            listOf("IMAGETYP= '$type'", "OBJECT  = 'M42'", "FILTER  = '$filter'", "EXPTIME =                300.0", "DATE-OBS= '2024-01-05T$time'")).write(inbox.resolve(name), true)
        image("ha.fits", "LIGHT", "Ha", "22:00:00") { 1900.0 }
        image("oiii.fits", "LIGHT", "OIII", "22:10:00") { 1900.0 }
        for (i in 0..1) {
            // There are two flats per filter: Ha flats are even at 20000, while OIII flats run
            // from 10000 at column 0 to 10000 + 600 × 31 = 28600 at column 31.
            image("flat-ha-$i.fits", "FLAT", "Ha", "23:0$i:00") { 20000.0 }
            // Brighter to the right.
            image("flat-oiii-$i.fits", "FLAT", "OIII", "23:1$i:00") { x -> 10000.0 + 600.0 * x }
        }
        // Organize files the inbox into the project so that the Calibration folder lookup below
        // sees the lights and flats.
        NightInboxSorter.apply(OrganizeJobs.planOrganize(inbox, project, "Ignored", ZoneOffset.UTC), inbox,
            CommitOptions())

        val night = CalibrationJobs.nights(project, "Ignored").single()
        // Four flats are expected, two per filter; the message lists their paths when the count
        // differs.
        assertEquals(4, night.flats.size, night.flats.joinToString { it.path.toString() })
        val ha = night.lights.single { it.filter == "Ha" }
        val coordinator = StackingCoordinator(com.taldarix.nightfront.remote.LocalStackServer(com.taldarix.nightfront.processing.NoStackRunner))
        val outcome = runBlocking {
            coordinator.calibrateFrames(CalibrationJobs.configs(project, night, listOf(ha)), OrganizeJobs.filingContext("M42", ZoneOffset.UTC))
        }.single()
        val pixels = FitsImage.read(assertIs<CalibrationOutcome.Calibrated>(outcome).result.calibrated).pixels
        // The Ha flats are even, so pixels 0 and 31 both stay at 1900; with the OIII flats, pixel
        // 0 would exceed pixel 31 by the ratio 28600 / 10000 = 2.86.
        assertEquals(1900.0, pixels[0], 0.01)
        assertEquals(1900.0, pixels[31], 0.01)
    }

    @Test
    fun `a light that cannot be calibrated is reported with its reason and the plan to move it aside`() {
        val good = frame(night.resolve("Lights/m31-0.fits"), "LIGHT", 1100.0, "22:00:00")
        // A 16×16 light set against 32×32 masters cannot be calibrated, which yields a Failed
        // outcome beside the good one.
        val wrong = frame(night.resolve("Lights/m31-1.fits"), "LIGHT", 1100.0, "22:01:00", size = 16)
        val dark = project.resolve("Masters/dark.fits")
        val flat = project.resolve("Masters/flat.fits")
        FitsImage(32, 32, DoubleArray(32 * 32) { 100.0 }, emptyList()).write(dark, false)
        FitsImage(32, 32, DoubleArray(32 * 32) { i -> if (i % 2 == 0) 10000.0 else 30000.0 }, emptyList()).write(flat, false)
        val coordinator = StackingCoordinator(com.taldarix.nightfront.remote.LocalStackServer(com.taldarix.nightfront.processing.NoStackRunner))
        val calibratedDir = project.resolve("Calibrated")
        val configs = listOf(good, wrong).map {
            // Both configs share one dark and one flat; outcomes come back in config order, which
            // the index-based checks below rely on.
            StackingCoordinator.FrameConfig(it, StackingSettings.defaults(), "2024-01-05", calibratedDir, null, CalibrationMasters(dark, flat))
        }

        val outcomes = runBlocking { coordinator.calibrateFrames(configs, OrganizeJobs.filingContext("M31", ZoneOffset.UTC)) }
        val calibrated = assertIs<CalibrationOutcome.Calibrated>(outcomes[0]).result.calibrated
        // (1100 − 100) × the flat's mean (20000) over the flat's pixel: 2000 on even pixels, 666.7 on odd ones.
        assertEquals(2000.0, FitsImage.read(calibrated).pixels[0], 0.01)
        assertEquals(666.67, FitsImage.read(calibrated).pixels[1], 0.01)
        val failed = assertIs<CalibrationOutcome.Failed>(outcomes[1])
        // Failures are passed as frame-and-reason pairs; each report carries the file name, the
        // reasons and a removal plan.
        val report = runBlocking {
            coordinator.reportCalibrationFailures(listOf(failed.frame to failed.reason), calibratedDir, project, "Ignored")
        }.single()

        assertEquals("m31-1.fits", report.name)
        assertEquals(listOf("fails calibration: it is 16×16 pixels, its master dark 32×32"), report.reasons)
        // The plan moves the failed light from its own path into a folder named Ignored.
        val removal = assertIs<FrameRemovalPlanner.RemovalOutcome.Removal>(report.outcome)
        assertEquals(wrong.path, removal.original)
        assertEquals("Ignored", removal.destination.parent.fileName.toString())
    }
}
