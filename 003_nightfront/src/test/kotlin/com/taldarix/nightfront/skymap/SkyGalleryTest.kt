/*
 * Covers the sky gallery from posting to placement. A post reads the image's size and any sibling
 * FITS header as the capture form would. It is then either placed at once from a header WCS or
 * queued for an ASTAP solve, whose result comes back as an offer to accept. Further tests cover
 * archiving originals with their sweeps, recentring a pin on a drawn catalogue star, and parsing
 * typed coordinate and scale texts. The last checks that cancelling a pending solve drops its
 * result. A local name server and a shared scheduler are closed after each test.
 */
package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import stubs.resolver.ResolverServer

class SkyGalleryTest {
    @TempDir
    lateinit var dir: Path

    private val astap = AstapSolver(Path.of("../stubs/astap/astap_cli").toAbsolutePath().normalize())
    private val scheduler = ThreadScheduler()

    private val names = ResolverServer()
    /**
     * The name server starts while the test object is built; the port it returns is where
     * resolver() points its Sesame lookups.
     */
    private val namesPort = names.start()

    @AfterTest
    fun stop() {
        names.stop()
        scheduler.close()
    }

    /**
     * solver defaults to the ASTAP solver; a test can pass its own, such as the blocking one in
     * the last test.
     */
    private fun resolver(gallery: Gallery, solver: PlateSolver? = astap) = SkyResolver(
        gallery, scheduler, solver, { null },
        SesameObjectResolver { "http://127.0.0.1:$namesPort/sesame" },
    )

    /** Posts [image] as the capture form does: header files read, the form's texts made a request. */
    private fun post(sky: SkyResolver, image: Path, input: ObservationInput): GalleryEntry {
        // The size must be readable for the post to go on; findMatchingImage then looks for a
        // header file of that same size.
        val (width, height) = ImageProbe(image).size()!!
        val header = ImageSetup.findMatchingImage(image, width, height)
        val draft = ImageSetup.buildCaptureDraft(input, header, image.fileName.toString())
        assertEquals(emptyList(), draft.errors)
        // plateSolve is false, so the request itself asks for no solve; the post's future is
        // awaited for up to 60 s.
        val outcome = sky.post(ImageSetup.buildRequest(image, draft, header, plateSolve = false)).future.get(60, TimeUnit.SECONDS)
        // A finished post is expected as Failure.Fallback holding the new entry; anything else
        // fails with the outcome printed.
        return assertIs<Failure.Fallback<GalleryEntry>>(outcome.status, outcome.toString()).value
    }

    /**
     * A black JPEG with no stars, so any placement can only come from a header or a solve.
     */
    private fun plainImage(name: String, width: Int = 480, height: Int = 360): Path =
        dir.resolve(name).also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it.toFile()) }

    /** A FITS header (no data) of a [width]×[height] image; with [ra] a north-up WCS centred there at 15″/px. */
    private fun writeFits(path: Path, width: Int, height: Int, ra: Double? = null, dec: Double = 0.0, extra: Map<String, Any> = emptyMap()) {
        val cards = mutableMapOf<String, Any>("SIMPLE" to "T", "BITPIX" to 16, "NAXIS" to 2, "NAXIS1" to width, "NAXIS2" to height)
        // CRPIX is the centre pixel, e.g. (480 + 1) / 2 = 240.5, and a negative CD1_1 with a
        // positive CD2_2 gives 15″ pixels with east left and north toward larger FITS rows.
        if (ra != null) cards += mapOf("CTYPE1" to "'RA---TAN'", "CTYPE2" to "'DEC--TAN'", "CRVAL1" to ra, "CRVAL2" to dec,
            "CRPIX1" to (width + 1) / 2.0, "CRPIX2" to (height + 1) / 2.0, "CD1_1" to -15 / 3600.0, "CD1_2" to 0.0,
            "CD2_1" to 0.0, "CD2_2" to 15 / 3600.0)
        // Each card is the key padded to eight characters, "= ", then the value right-aligned in
        // 20 places, padded to 80 characters; the END card closes the header.
        val text = (cards + extra).map { (key, value) -> "%-8s= %20s".format(key, value).padEnd(80) }.joinToString("") + "END".padEnd(80)
        // FITS headers fill whole 2880-byte blocks: with a WCS there are 15 cards plus END, 16 ×
        // 80 = 1280 characters, rounded up to 2880; Latin-1 writes one byte per character.
        Files.writeString(path, text.padEnd((text.length + 2879) / 2880 * 2880), Charsets.ISO_8859_1)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // A deadline of 180 s, checked every 100 ms; running out fails with the named wait.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(180)
        while (!condition()) {
            assertTrue(System.nanoTime() < end, "waited in vain for $what")
            Thread.sleep(100)
        }
    }

    @Test
    fun `an image whose sibling FITS holds a WCS of its size is placed from it when posted`() {
        val image = plainImage("m51.jpg")
        writeFits(dir.resolve("m51.fits"), 480, 360, ra = 202.47, dec = 47.2)
        val entry = post(resolver(Gallery(dir.resolve("gallery"))), image, ObservationInput(target = "M 51"))
        val placement = assertNotNull(entry.placement)
        assertEquals("header-wcs", placement.method)
        // The pixel (240.5, 180.5) equals CRPIX, so it must map back to CRVAL within 1e-6°.
        val centre = placement.center.pixelToSky(240.5, 180.5)!!
        assertTrue(abs(centre.ra - 202.47) < 1e-6 && abs(centre.dec - 47.2) < 1e-6, centre.toString())
        // FITS rows run bottom up: the top of the display copy is north.
        assertTrue(placement.center.pixelToSky(240.5, 1.0)!!.dec > 47.2)
    }

    @Test
    fun `a queued post is solved by ASTAP from its resolved object and the offer is accepted`() {
        val field = StarField(ra = 202.47, dec = 47.2, scale = 15.0, width = 480, height = 360)
        val image = field.write(dir.resolve("whirlpool.png"))
        val gallery = Gallery(dir.resolve("gallery"))
        val sky = resolver(gallery)
        // The object name is resolved through the local name server, and the answer is stored on
        // the entry as checked next; the typed scale of 15 matches the drawn field.
        val entry = post(sky, image, ObservationInput(target = "Whirlpool", objectName = "M 51", scaleText = "15"))
        assertEquals(listOf(GalleryObject("M 51", 202.469575, 47.195258)), entry.objects)
        // Either an offer or notes end the wait; the notes then serve as the failure message if no
        // offer came.
        waitFor("an offer") { sky.getOffer(entry.id) != null || sky.getNotes(entry.id) != null }
        val offer = assertIs<SolveOffer.Suggested>(sky.getOffer(entry.id), sky.getNotes(entry.id))
        assertEquals("display-copy", offer.source)
        assertIs<Failure.Fallback<GalleryEntry>>(sky.acceptOffer(entry.id))
        // A fresh Gallery over the same folder checks that the placement was written to disk, not
        // only held in memory.
        val placed = assertNotNull(Gallery(dir.resolve("gallery")).get(entry.id)?.placement)
        assertEquals("astap", placed.method)
        field.assertSolvedBy(placed.center)
        // Accepting the offer also clears it.
        assertNull(sky.getOffer(entry.id))
    }

    @Test
    fun `an archived original reads back as written, an altered one is refused, and sweeps clear leftovers`() {
        val gallery = Gallery(dir.resolve("gallery"))
        val sky = resolver(gallery)
        val kept = plainImage("kept.jpg")
        val altered = plainImage("altered.jpg")
        // Both images get a sibling WCS header, so their posts finish with a placement without a
        // solve.
        listOf("kept", "altered").forEach { writeFits(dir.resolve("$it.fits"), 480, 360, ra = 10.0, dec = 41.0) }
        val first = post(sky, kept, ObservationInput(target = "Kept"))
        val second = post(sky, altered, ObservationInput(target = "Altered"))
        // Appending one byte after posting changes the file's hash, so archiving the second entry
        // reports Changed and stores nothing.
        Files.write(altered, byteArrayOf(1), java.nio.file.StandardOpenOption.APPEND)
        val originals = dir.resolve("gallery/originals")
        Files.createDirectories(originals)
        // A leftover temporary file, named after the kept archive with a ".tmp-" suffix, and a
        // file no entry points to, for the two sweeps to remove.
        val temporary = Files.writeString(originals.resolve("kept_kept.jpg.tmp-${UUID.randomUUID()}"), "half")
        val orphan = Files.writeString(originals.resolve("gone_old.jpg"), "old")

        val executor = Executors.newSingleThreadExecutor()
        try {
            val archiver = OriginalArchiver(gallery, executor)
            assertEquals(OriginalArchiver.ArchiveResult.Archived, archiver.archiveOriginal(first.id))
            assertEquals(OriginalArchiver.ArchiveResult.Changed, archiver.archiveOriginal(second.id))
            val archived = assertNotNull(gallery.get(first.id)?.archivedOriginal)
            assertContentEquals(Files.readAllBytes(kept), Files.readAllBytes(dir.resolve("gallery").resolve(archived.locator)))
            assertEquals(GalleryFiles.hashFile(kept), archived.hash)
            assertNull(gallery.get(second.id)?.archivedOriginal)
            // Each sweep returns a future here; waiting on both before the executor shuts down
            // makes the listing below see their effect.
            archiver.submitTempSweep()!!.get()
            archiver.submitOrphanSweep()!!.get()
        } finally {
            executor.shutdown()
        }
        // Only the archived copy of the kept image is left in the originals folder.
        assertEquals(listOf("kept_kept.jpg"), Files.list(originals).use { it.map { p -> p.fileName.toString() }.toList() })
        assertTrue(Files.notExists(temporary) && Files.notExists(orphan))
    }

    @Test
    fun `a star pin is recentred on a rendered catalogue star within half a pixel`() {
        val catalog = assertNotNull(StarCatalog.loadBundled())
        // A bright star away from the poles, alone within a few arcminutes in the catalogue.
        val star = (0 until catalog.starCount).first { i ->
            abs(catalog.decDeg[i]) < 60 && (0 until catalog.starCount).none { j ->
                j != i && abs(catalog.decDeg[j] - catalog.decDeg[i]) < 1 && abs(catalog.raDeg[j] - catalog.raDeg[i]) < 2
            }
        }
        val ra = catalog.raDeg[star].toDouble()
        val dec = catalog.decDeg[star].toDouble()
        // With 301×201 pixels the drawn star sits at the centre pixel (151, 101).
        val image = ImageIO.read(StarField(ra, dec, 15.0, 301, 201).write(dir.resolve("star.png")).toFile())
        // The placement is a little off: the star is expected 2.3 px right and 1.6 px up of where it was drawn.
        val s = 15 / 3600.0
        // CRPIX moves to (153.3, 99.4), so skyToPixel predicts the star there; the search grid
        // spans 12 pixels around that point.
        val wcs = TanWcs(301, 201, ra, dec, 151.0 + 2.3, 101.0 - 1.6, -s, 0.0, 0.0, -s)
        val (x, y) = wcs.skyToPixel(ra, dec)!!
        val found = assertNotNull(StarCentroider.findCentroid(PixelGrid.around(image, wcs, x, y, 12), ra, dec, 6.0))
        // The found centre must lie within half a pixel of (151, 101), where the star was drawn.
        assertTrue(hypot(found.first - 151.0, found.second - 101.0) < 0.5, "found at $found")
    }

    @Test
    fun `coordinate and scale texts are read, and a bad value is reported`() {
        // RA 5h35m17s is 5.58806 h × 15 = 83.8208°, "−5 23 28" with a Unicode minus is −5.3911°,
        // and "1,5" takes a decimal comma for the scale.
        val good = ImageSetup.buildCaptureDraft(ObservationInput(raText = "5h35m17s", decText = "−5 23 28", scaleText = "1,5",
            imagingSystem = ImagingSystem("Refractor", "refractor-1", null)), null, "x")
        assertEquals(emptyList(), good.errors)
        assertEquals("refractor-1", good.system)
        // With both coordinates and a scale, the draft is set for an ASTAP solve.
        assertEquals(SolveMode.ASTAP, good.mode)
        assertEquals(ScaleSource.TYPED_SCALE, good.scale.source)
        val (ra, dec) = assertNotNull(good.coords)
        assertTrue(abs(ra - 83.8208) < 1e-3 && abs(dec + 5.3911) < 1e-3, good.coords.toString())

        val bad = ImageSetup.buildCaptureDraft(
            ObservationInput(raText = "25 00 00", decText = "10", scaleText = "abc", focalLengthText = "1000", pixelSizeText = "3.76",
                capturedFrom = "2026-02-30"), null, "x")
        // The errors come in this order: scale, then RA, then date; the dec "10" raises none.
        assertEquals(listOf("Image scale (″/px) is not a number: \"abc\".", "RA must be hours from 0 to 24, like 5 35 17 or 5.588.",
            "Captured from must be a date like 2026-08-30."), bad.errors)
        assertNull(bad.coords)
        assertEquals(ScaleSource.TYPED_OPTICS, bad.scale.source)
        // Without valid coordinates the mode becomes NEEDS_POSITION.
        assertEquals(SolveMode.NEEDS_POSITION, bad.mode)
        assertTrue(abs(bad.scale.value!! - 0.7756) < 1e-3)
    }

    @Test
    fun `cancelling drops the result of a running attempt`() {
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Signals that it started, then blocks until released, so the test can cancel while a
        // solve is running.
        val slow = object : PlateSolver {
            override fun solve(job: SolveJob, context: SolveContext): SolveResult {
                started.countDown()
                release.await()
                return SolveResult.Solved(TanWcs(480, 360, 10.0, 41.0, 240.5, 180.5, -0.004, 0.0, 0.0, -0.004))
            }
        }
        val sky = resolver(Gallery(dir.resolve("gallery")), slow)
        val entry = post(sky, plainImage("slow.jpg"), ObservationInput(raText = "0 40 00", decText = "41", scaleText = "15"))
        assertTrue(started.await(30, TimeUnit.SECONDS))
        // One ASTAP stage is pending, with its flag true, while the solver is blocked.
        assertEquals(listOf(PendingSummary(SolveStage.ASTAP, true)), sky.getPendingSummaries(entry.id))
        sky.cancelPending(entry.id)
        // Released only after cancelPending, so the solver's answer arrives for an attempt already
        // cancelled.
        release.countDown()
        // The scheduler runs one body at a time: once this one runs, the solve has ended.
        val done = CountDownLatch(1)
        scheduler.submit { done.countDown() }
        assertTrue(done.await(30, TimeUnit.SECONDS))
        // Nothing of the late answer survives: no offer, no failure and no pending stage.
        assertNull(sky.getOffer(entry.id))
        assertNull(sky.getFailure(entry.id))
        assertEquals(emptyList(), sky.getPendingSummaries(entry.id))
    }
}
