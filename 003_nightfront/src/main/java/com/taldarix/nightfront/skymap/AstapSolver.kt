/*
 * Plate-solves an image by running ASTAP as a child process in a temporary folder and turning its
 * .ini and .wcs output into a SolveResult. The image's pixel size is read first, from FITS cards
 * or through ImageIO, because it sets the field height passed to ASTAP and is checked against the
 * solved WCS. The process is polled until it exits, is cancelled or passes the timeout. The
 * temporary folder is deleted on every return.
 */
package com.taldarix.nightfront.skymap

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * Solves with the ASTAP program at [executable] (its command-line options: `-f` image, `-fov` field
 * height in degrees, `-ra` hours, `-spd` Dec + 90, `-r` radius, `-z` downsample, `-o` output base,
 * `-wcs`). ASTAP writes `<base>.ini` (PLTSOLVD, ERROR) and `<base>.wcs`, whose rows count from the
 * image's bottom, as in FITS, whatever the image's format. A cancel kills the program.
 */
class AstapSolver(
    private val executable: Path,
    /** The star database folder (`-d`); null lets ASTAP look in its own place. */
    private val databaseFolder: Path? = null,
    private val radiusDeg: Double = 10.0,
    private val timeoutMs: Long = 180_000L,
) : PlateSolver {
    override fun solve(job: SolveJob, context: SolveContext): SolveResult {
        val trace = context.trace
        if (!Files.isExecutable(executable)) {
            return SolveResult.Unavailable(AstapFailure.NO_EXECUTABLE, "no ASTAP program at $executable")
        }
        val (width, height) = imageSize(job.image)
            ?: return SolveResult.Failed(AstapFailure.BAD_IMAGE, "${job.image.fileName} cannot be read")
        // The field height in degrees is the scale in arcseconds per pixel times the pixel height:
        // 1.5″/px over 3000 rows is 4500″, which is 1.25°.
        val fov = job.scale * height / 3600.0
        val work = Files.createTempDirectory("nightfront-astap")
        try {
            val base = work.resolve("solve")
            // RA goes from degrees to hours and Dec to south-pole distance: RA 150° becomes 10 h,
            // and Dec −20° becomes 70.
            val command = mutableListOf(executable.toString(), "-f", job.image.toString(),
                "-fov", number(fov), "-ra", number(job.ra / 15.0), "-spd", number(job.dec + 90.0),
                "-r", number(radiusDeg), "-z", "0", "-o", base.toString(), "-wcs")
            databaseFolder?.let { command += listOf("-d", it.toString()) }
            trace.logLine("ASTAP: ${command.joinToString(" ")}")
            // Output and errors are merged into one file, which is logged once the run ends.
            val process = ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(work.resolve("astap.out").toFile()).start()
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
                val cancelled = context.isCancelled()
                if (cancelled || System.nanoTime() > deadline) {
                    // Descendants are killed before the process itself so that programs it started
                    // are stopped too, and waitFor lets it end before the folder is deleted.
                    process.descendants().forEach { it.destroyForcibly() }
                    process.destroyForcibly().waitFor()
                    val attempts = listOf(AstapAttempt(fov, null, null))
                    trace.logLine(if (cancelled) "ASTAP: cancelled" else "ASTAP: stopped after ${timeoutMs / 1000} s")
                    return if (cancelled) SolveResult.Failed(AstapFailure.CANCELLED, "ASTAP was cancelled.", attempts)
                    else SolveResult.Failed(AstapFailure.TIMED_OUT, "ASTAP did not finish within ${timeoutMs / 1000} s.", attempts)
                }
            }
            val attempts = listOf(AstapAttempt(fov, null, process.exitValue()))
            trace.logFile("ASTAP output", work.resolve("astap.out"))
            // A missing .ini reads as an empty map, which then lands in the no-solution branch
            // below.
            val ini = readIni(Path.of("$base.ini"))
            trace.logValue("ASTAP exit", process.exitValue())
            trace.logValue("PLTSOLVD", ini["PLTSOLVD"])
            val error = ini["ERROR"]?.takeIf { it.isNotBlank() }
            if (ini["PLTSOLVD"] != "T") {
                // An error naming the database means ASTAP cannot solve anything here, so it is
                // reported as unavailable rather than as a failure of this image.
                if (error != null && error.contains("database", ignoreCase = true)) {
                    return SolveResult.Unavailable(AstapFailure.NO_STAR_DATABASE, "ASTAP has no star database: $error")
                }
                return SolveResult.Failed(AstapFailure.NO_SOLUTION, error ?: "ASTAP found no solution.", attempts)
            }
            val wcsFile = Path.of("$base.wcs")
            if (!Files.isRegularFile(wcsFile)) {
                return SolveResult.Failed(AstapFailure.UNUSABLE_WCS, "ASTAP wrote no .wcs file", attempts)
            }
            return when (val read = ImageHeaders.parse(String(Files.readAllBytes(wcsFile), Charsets.ISO_8859_1),
                ImageRowOrder.BOTTOM_UP, width, height)) {
                is ReadResult.Failure -> SolveResult.Failed(AstapFailure.UNUSABLE_WCS, read.reason, attempts)
                is ReadResult.Success -> if (read.wcs.width != width || read.wcs.height != height) {
                    // The solution is returned as this image's WCS, so it must describe an image
                    // of exactly the probed width and height.
                    SolveResult.Failed(AstapFailure.UNUSABLE_WCS,
                        "ASTAP solved a ${read.wcs.width}×${read.wcs.height} image, not this ${width}×$height one", attempts)
                } else {
                    SolveResult.Solved(read.wcs, attempts)
                }
            }
        } finally {
            File(work.toString()).deleteRecursively()
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale, and the value
     * always carries six decimals.
     */
    private fun number(value: Double) = String.format(Locale.ROOT, "%.6f", value)

    private fun readIni(path: Path): Map<String, String> =
        if (!Files.isRegularFile(path)) emptyMap()
        else Files.readAllLines(path, Charsets.ISO_8859_1).filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

    /** Width and height of a PNG/JPEG/TIFF, or of a FITS file from its NAXIS1/2 cards. */
    private fun imageSize(path: Path): Pair<Int, Int>? {
        val name = path.fileName.toString().lowercase(Locale.ROOT)
        if (name.endsWith(".fit") || name.endsWith(".fits") || name.endsWith(".fts")) {
            // Only the first 28800 bytes are searched for the axis cards, which is ten header
            // blocks or 360 cards.
            val cards = runCatching { Files.newInputStream(path).use { String(it.readNBytes(28800), Charsets.ISO_8859_1) } }
                .getOrNull()?.chunked(80) ?: return null
            // The key is padded to eight characters so NAXIS1 matches only its own card; the value
            // is read from column 11 up to any comment slash, and a non-integer value gives null.
            fun axis(key: String) = cards.firstOrNull { it.startsWith(key.padEnd(8)) }
                ?.substring(10)?.substringBefore('/')?.trim()?.toIntOrNull()
            return (axis("NAXIS1") ?: return null) to (axis("NAXIS2") ?: return null)
        }
        // Other formats go through ImageIO, whose null or exception for an unreadable file becomes
        // null here.
        val image = runCatching { ImageIO.read(path.toFile()) }.getOrNull() ?: return null
        return image.width to image.height
    }
}
