/*
 * Exercises the filing jobs on synthetic frames in a temporary directory. The areas covered are
 * inbox planning and applying, blink sorting with rejected frames set aside, night-record writing
 * and auditing, removal of a rejected frame's original, moving from staging, counting lights into
 * rows, defect-map parsing, choosing a night around reservations, and collision-free naming.
 * Frames are header-only FITS or XISF files written by the helpers below, so the jobs read real
 * headers without image data. The usual flow is to plan through OrganizeJobs, apply through
 * NightInboxSorter.apply or InboxSorter.commit, then inspect the library tree and its night
 * records.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.ui.OrganizeJobs
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class FilingJobsTest {
    @TempDir
    lateinit var dir: Path

    private val utc = ZoneOffset.UTC
    /**
     * These are getters because dir is injected only after construction. Each access resolves
     * under the current test's own temporary directory.
     */
    private val inbox get() = dir.resolve("inbox")
    private val lib get() = dir.resolve("library")

    /** A header-only FITS file: 80-character cards in 2880-byte blocks. */
    private fun fits(path: Path, vararg cards: Pair<String, Any>): Path {
        val text = StringBuilder()
        fun card(line: String) = text.append(line.padEnd(80))
        // These are the three leading cards every file gets; NAXIS 0 declares that no data array
        // follows.
        card("SIMPLE  =                    T")
        card("BITPIX  =                    8")
        card("NAXIS   =                    0")
        // Keys are padded to 8 characters and followed by '= '. String values are quoted and other
        // values are written as they are.
        for ((key, value) in cards) card(key.padEnd(8) + "= " + if (value is String) "'$value'" else "$value")
        card("END")
        // This pads to a whole number of 2880-byte blocks; in US-ASCII each character is one byte.
        while (text.length % 2880 != 0) text.append(' ')
        Files.createDirectories(path.parent)
        return Files.write(path, text.toString().toByteArray(Charsets.US_ASCII))
    }

    private fun light(path: Path, dateObs: String, filter: String = "L", type: String = "LIGHT") =
        fits(path, "IMAGETYP" to type, "OBJECT" to "M31", "FILTER" to filter, "EXPTIME" to 300.0, "DATE-OBS" to dateObs)

    /** A header-only XISF file with its keywords as FITSKeyword elements. */
    private fun xisf(path: Path, vararg keywords: Pair<String, String>): Path {
        // Each keyword value is wrapped in single quotes, as a FITS string value would be.
        val xml = "<?xml version=\"1.0\"?><xisf version=\"1.0\"><Image>" +
            keywords.joinToString("") { (k, v) -> "<FITSKeyword name=\"$k\" value=\"'$v'\" comment=\"\"/>" } + "</Image></xisf>"
        val bytes = xml.toByteArray()
        // The header is 16 bytes: the 8-byte signature, the XML length as a little-endian int, and
        // a reserved zero int. The XML follows directly.
        val head = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put("XISF0100".toByteArray()).putInt(bytes.size).putInt(0)
        Files.createDirectories(path.parent)
        return Files.write(path, head.array() + bytes)
    }

    @Test
    fun `organize files inbox lights into night session folders with records, copies flats and masters`() {
        light(inbox.resolve("a.fits"), "2024-01-05T22:00:00")
        // A DATE-OBS with fractional seconds must still parse.
        light(inbox.resolve("b.fits"), "2024-01-05T23:00:00.5")
        xisf(inbox.resolve("c.xisf"), "IMAGETYP" to "Light Frame", "OBJECT" to "M31", "FILTER" to "L", "DATE-OBS" to "2024-01-05T23:30:00")
        light(inbox.resolve("flat.fits"), "2024-01-06T07:00:00", type = "FLAT")
        light(inbox.resolve("mbias.fits"), "2024-01-01T00:00:00", type = "Master Bias")

        val plan = OrganizeJobs.planOrganize(inbox, lib, "Ignored", utc)
        val report = NightInboxSorter.apply(plan, inbox, CommitOptions())

        val night = lib.resolve("2024-01-05")
        // All three lights, FITS and XISF alike, land in one session folder under the night named
        // for their evening.
        for (name in listOf("a.fits", "b.fits", "c.xisf")) assertTrue(Files.exists(night.resolve("Lights_Session_1").resolve(name)), name)
        val record = assertIs<FolderReadResult.Readable>(NightFolderRecord.readRecord(night)).record
        assertEquals("2024-01-05", record.night)
        assertEquals(3, record.dateObsMillis.size)
        assertTrue(Files.exists(lib.resolve("Calibration/Flats_Session_1/flat.fits")))
        assertTrue(Files.exists(lib.resolve("Calibration/MasterBias/mbias.fits")))
        // The three lights are moved, while the flat and the master bias are copied rather than
        // moved.
        assertEquals(3, report.moved)
        assertEquals(2, report.copied)
        assertTrue(report.summarize("Organize").startsWith("Organize: 1 session(s)"))
    }

    @Test
    fun `blinked inbox sort files accepted frames, moves rejected ones aside with a log line, refuses an unnamed ignored folder`() {
        light(inbox.resolve("a.fits"), "2024-01-05T22:00:00")
        val rejected = light(inbox.resolve("r.fits"), "2024-01-05T22:10:00")
        Files.writeString(inbox.resolve("notes.txt"), "not a frame")

        // Only paths in the passed set count as rejected. The text file is not a frame and ends up
        // in neither list.
        val plan = assertIs<InboxSorter.Plan.Commit>(OrganizeJobs.planBlinkSort(inbox, lib, "Ignored", setOf(rejected), utc))
        // The commit instant passed here is the timestamp written into the blink log.
        val result = InboxSorter.commit(plan, Instant.parse("2024-01-06T10:00:00Z"), CommitOptions())

        assertEquals(listOf(lib.resolve("2024-01-05/a.fits")), result.accepted)
        assertEquals(listOf(lib.resolve("2024-01-05/Ignored/r.fits")), result.rejected)
        assertEquals(emptyList(), result.failures)
        val log = Files.readString(lib.resolve("2024-01-05/Ignored").resolve(BlinkLog.FILE_NAME))
        // Each log line is tab-separated: instant, verdict, then file name.
        assertTrue("2024-01-06T10:00:00Z\trejected\tr.fits" in log)

        // A blank ignored-folder name makes the plan Refused instead of a commit.
        val refused = OrganizeJobs.planBlinkSort(inbox, lib, "  ", emptySet(), utc)
        assertIs<InboxSorter.Plan.Refused>(refused)
    }

    @Test
    fun `night records are written, audited, and loose lights are planned back into their night`() {
        light(lib.resolve("x.fits"), "2024-01-05T22:00:00")
        // fileNights returns one line per night whose record it writes. The expected text uses
        // backslash path separators.
        assertEquals(listOf("2024-01-05\\: night record written"), OrganizeJobs.fileNights(lib, OrganizeJobs.readFrames(lib), utc).map { it.substringAfter("library\\") })
        // A folder holding the record of a night it is not named for.
        val other = Files.createDirectories(lib.resolve("2024-02-01"))
        // Copying the record into a folder named for another night creates the mismatch the audit
        // must report.
        Files.copy(lib.resolve("2024-01-05/.nightfront-night.json"), other.resolve(".nightfront-night.json"))

        val lines = OrganizeJobs.auditNights(lib, "Ignored")

        assertTrue(lines.any { it.startsWith("library\\2024-02-01\\ holds the night record of 2024-01-05") }, lines.toString())
        assertTrue("x.fits goes back into 2024-01-05" in lines, lines.toString())

        // The next Organize puts it back and marks it repaired, so it is put back only once.
        val report = NightInboxSorter.apply(OrganizeJobs.planOrganize(inbox, lib, "Ignored", utc), inbox, CommitOptions())
        // The loose frame is the only one put back.
        assertEquals(1, report.putBack)
        assertTrue(Files.exists(lib.resolve("2024-01-05/x.fits")))
        val record = assertIs<FolderReadResult.Readable>(NightFolderRecord.readRecord(lib.resolve("2024-01-05"))).record
        // The recorded frame set and the repaired set are equal, meaning the frame is marked
        // repaired. The test name ties that mark to the frame being put back only once.
        assertEquals(record.dateObsMillis, record.repairedDateObsMillis)
    }

    @Test
    fun `a rejected frame's original moves into its night's ignored folder, an unknown one is refused`() {
        val original = light(lib.resolve("2024-01-05/Lights_Session_1/a.fits"), "2024-01-05T22:00:00")
        Files.writeString(
            NightFolderRecord.resolveRecordPath(lib.resolve("2024-01-05")),
            NightFolderRecord.encode(NightFolderRecord(hostTargetId = "M31", night = "2024-01-05")),
        )

        // The calibrated output a_c.xisf is traced back to the library original a.fits.
        val removal = assertIs<FrameRemovalPlanner.RemovalOutcome.Removal>(OrganizeJobs.planRemoval(dir.resolve("out/a_c.xisf"), lib, "Ignored"))
        assertEquals(original, removal.original)
        // Moving aside puts the original into its night's ignored folder and leaves nothing at the
        // old path.
        assertEquals(lib.resolve("2024-01-05/Ignored/a.fits"), OrganizeJobs.moveAside(removal))
        assertFalse(Files.exists(original))

        // No original matches zz, so the outcome is Refused.
        assertIs<FrameRemovalPlanner.RemovalOutcome.Refused>(OrganizeJobs.planRemoval(dir.resolve("out/zz_c.xisf"), lib, "Ignored"))
    }

    @Test
    fun `staged frames move into the library and lights match their calibrated copies`() {
        val staging = dir.resolve("staging")
        light(staging.resolve("2024-01-05/a.fits"), "2024-01-05T22:00:00")
        val report = StagedFrameMover.moveFromStaging(staging, lib) {}
        assertEquals(listOf(lib.resolve("2024-01-05/a.fits")), report.moved.map { it.landed })
        // The emptied staging folder itself is removed after the move.
        assertFalse(Files.exists(staging))

        val copy = fits(dir.resolve("out/a_c.xisf"))
        val join = OrganizeJobs.matchCopies(lib, dir.resolve("out"), "Ignored")
        // single maps each original to its one calibrated copy.
        assertEquals(mapOf(lib.resolve("2024-01-05/a.fits") to copy), join.single)
    }

    @Test
    fun `lights are counted into the target rows of their filter and exposure`() {
        light(lib.resolve("n/a.fits"), "2024-01-05T22:00:00")
        light(lib.resolve("n/b.fits"), "2024-01-05T22:10:00")
        light(lib.resolve("n/c.fits"), "2024-01-05T22:20:00", filter = "Ha")

        // Rows are given as a comma-separated list of filter and exposure seconds.
        val lines = OrganizeJobs.countRows(lib, "Ignored", "L 300, R 300", utc)

        // Two L frames of 300 s give 600 s in total.
        assertTrue("Row L 300s: 2 light(s), 600 s" in lines, lines.toString())
        // The Ha frame fits neither row and is reported against the folder that holds it.
        assertTrue(lines.any { it.startsWith("library: 1 × Ha 300s match no row") }, lines.toString())
    }

    @Test
    fun `a defect map is parsed and hashed`() {
        // CRLF endings, a blank line and a tab separator all parse. Col yields a false first field
        // and Row yields true.
        val result = DefectMapParser.parse("Col 10 0 100\r\n\nRow\t5 3 4\n")
        assertEquals(listOf(DefectEntry(false, 10, 0, 100), DefectEntry(true, 5, 3, 4)), result.entries)
        assertEquals(emptyList(), result.errors)
        // This pins the digest of a short text, written as lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", DefectMapParser.hashText("abc"))
    }

    @Test
    fun `a defect-map line with a bad address is reported on its own line and nothing else is lost`() {
        // The second line fails the 0..65535 range check and the third has a non-numeric address.
        // Each error keeps its own 1-based position, and the first line still parses.
        val result = DefectMapParser.parse("Col 10 0 100\nCol 70000 0 -1\nRow x 1 2\n")
        assertEquals(listOf(DefectEntry(false, 10, 0, 100)), result.entries)
        assertEquals(listOf(2, 3), result.errors.map { it.line })
        assertTrue(result.errors[0].message.startsWith("address=70000, end=-1 must be in 0..65535"))
        // Input made only of blank or space lines gives a single error at position 0, for the map
        // as a whole.
        assertEquals(listOf(0), DefectMapParser.parse("\n \n").errors.map { it.line })
    }

    @Test
    fun `a frame taken after midnight files into the night its visit began, else into its own date`() {
        val visit = ReservationConfig(id = "v1", kind = "visit", name = "C/2023 A3", hostTarget = "M31", start = "2024-01-05T20:00:00Z", end = "2024-01-06T04:00:00Z")
        val afterMidnight = Instant.parse("2024-01-06T01:30:00Z")

        // The frame falls inside the visit, which began the evening before, so the folder takes
        // the visit's start date and the filing carries the visit's id.
        val inVisit = NightFiler.filing(lib, afterMidnight, NightFiler.Context.create("M31", listOf(visit), utc), emptyMap())
        assertEquals("2024-01-05", inVisit?.folderName)
        assertEquals("v1", inVisit?.reservation?.reservationId)

        // With no reservations, the frame's own UTC date names the folder.
        val noVisit = NightFiler.filing(lib, afterMidnight, NightFiler.Context.create("M31", null, utc), emptyMap())
        assertEquals("2024-01-06", noVisit?.folderName)
    }

    @Test
    fun `a name already taken at the destination is never overwritten`() {
        // Two inbox lights of one name: the plan gives the second a free name.
        light(inbox.resolve("s1/a.fits"), "2024-01-05T22:00:00")
        light(inbox.resolve("s2/a.fits"), "2024-01-05T22:30:00")
        light(inbox.resolve("flat.fits"), "2024-01-06T07:00:00", type = "FLAT")
        val plan = OrganizeJobs.planOrganize(inbox, lib, "Ignored", utc)
        // The second a.fits in the plan gets the free name a_2.fits.
        assertEquals(listOf("a.fits", "a_2.fits"), plan.moves.map { it.to.fileName.toString() })

        // A blinked frame whose name the night folder already holds lands beside it.
        Files.walk(inbox).use { w -> w.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        fun blink(dateObs: String): List<Path> {
            light(inbox.resolve("b.fits"), dateObs)
            val blink = assertIs<InboxSorter.Plan.Commit>(OrganizeJobs.planBlinkSort(inbox, lib, "Ignored", emptySet(), utc))
            return InboxSorter.commit(blink, Instant.now(), CommitOptions()).accepted
        }
        val existing = blink("2024-01-05T21:00:00").single()
        val before = Files.readAllBytes(existing)
        // The second blinked b.fits lands beside the first as b_2.fits.
        assertEquals(listOf(lib.resolve("2024-01-05/b_2.fits")), blink("2024-01-05T22:00:00"))
        // The existing file's bytes are unchanged, so it was not overwritten.
        assertTrue(before.contentEquals(Files.readAllBytes(existing)))
    }

    @Test
    fun `an inbox light met before a light of its name already in its session folder gets a free name`() {
        val flat = DestinationResolver.FlatRef(inbox.resolve("flat.fits"), "L")
        fun input(path: Path, isInbox: Boolean) = DestinationResolver.LightInput(path, null, listOf(flat), "M31", "Flats_2024-01-06", isInbox)
        val inPlace = lib.resolve("Lights_Session_1/a.fits")
        // The in-place light already owns a.fits in the session folder. The inbox light, though
        // listed first, is moved in as a_2.fits, and that is the only planned move.
        val plan = DestinationResolver.planSession(
            lib, lib.resolve("Calibration"), listOf(input(inbox.resolve("a.fits"), true), input(inPlace, false)), emptyMap(), emptyList(),
            emptyList(), "Ignored", emptySet(), DestinationResolver.SupersedeInput.EMPTY, false, { it }, emptyMap(), null, null,
        )
        assertEquals(listOf(inPlace.resolveSibling("a_2.fits")), plan.moves.map { it.to })
    }
}
