/*
 * Plate-solves one staged gallery image by writing an embedded PixInsight script into the log
 * folder, running the install's program unattended with `key=value` arguments, and reading back
 * the JSON result the script writes. The program and script talk only through files: the result
 * JSON, the script's log, and `pixinsight-<stamp>.out`, which captures the console. The loop in
 * `solve` polls the process for a stop request and for the five-minute deadline, then `parse`
 * decodes the result. If the result file is missing after exit, the caller gets a failed
 * `SolveResult`; a missing program throws instead.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Plate-solves one staged gallery image in PixInsight: writes the gallery solve script next to it and
 * runs PixInsight unattended (`--automation-mode -n --no-startup-scripts -r=<script>,<arguments>
 * --force-exit`). The script runs the install's ImageSolver and writes `gallery-solve.json` and its
 * log `gallery-solve.js.log` into the log folder.
 */
object PixInsightGallerySolve {
    /** The staged image, where the result goes, the ImageSolver script, and the hints (″/px of the staged image). */
    data class Request(
        val imagePath: Path,
        val resultJson: Path,
        val imageSolverScript: Path,
        val ra: Double?,
        val dec: Double?,
        val scaleArcsecPerPx: Double?,
    )

    /**
     * `Cancelled` and `TimedOut` come only from the polling loop, and `solve` passes null as
     * `indexPath`. `Finished` holds either the script's own result or a failure built on the
     * Kotlin side.
     */
    sealed class Outcome {
        data object Cancelled : Outcome()
        data class TimedOut(val message: String, val indexPath: String?) : Outcome()
        data class Finished(val result: SolveResult) : Outcome()
    }

    /** The result JSON the script writes. */
    @Serializable
    data class SolveResult(
        val status: String,
        val finished: String? = null,
        val blindSolver: String? = null,
        val blind: Boolean = false,
        val catalog: String? = null,
        val creator: String? = null,
        val error: String? = null,
        val astrometricIndex: String? = null,
        val console: List<String>? = null,
        val flagged: Boolean = false,
        val wcs: Wcs? = null,
    )

    /** A solution in FITS convention (rows from the bottom). */
    @Serializable
    data class Wcs(
        val imageWidth: Int? = null, val imageHeight: Int? = null,
        val ctype1: String? = null, val ctype2: String? = null,
        val crval1: Double? = null, val crval2: Double? = null,
        val crpix1: Double? = null, val crpix2: Double? = null,
        val cd11: Double? = null, val cd12: Double? = null, val cd21: Double? = null, val cd22: Double? = null,
    )

    /**
     * `ignoreUnknownKeys` lets the script write fields that `SolveResult` lacks without breaking
     * decoding; `isLenient` relaxes the parser's quoting rules.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Throws on malformed JSON or when `status`, the one field without a default, is absent;
     * `solve` does not catch this.
     */
    fun parse(json: String): SolveResult = this.json.decodeFromString(SolveResult.serializer(), json)

    /**
     * The same value builds the timeout message, so that message reads "within 5 min".
     */
    fun solveTimeout(): Duration = Duration.ofMinutes(5)

    /** Whether the solution came from the local Gaia star database (not an online catalogue). */
    fun usesLocalGaia(catalog: String?): Boolean =
        catalog != null && catalog.contains("gaia", ignoreCase = true) &&
            listOf("vizier", "online").none { catalog.contains(it, ignoreCase = true) }

    /** Runs PixInsight on [request], polling [cancelled]; the run ends at [solveTimeout]. */
    fun solve(install: Path, request: Request, logDirectory: Path, context: StackRunner, stamp: String,
              label: String, cancelled: () -> Boolean): Outcome {
        // The program is `bin/PixInsight` as `RunCapabilities` finds it. An install without it
        // throws here rather than returning an `Outcome`.
        val program = RunCapabilities.find(install)?.executable
            ?: throw IllegalStateException("$install holds no PixInsight program")
        val script = logDirectory.resolve("gallery-solve.js")
        // Rewritten on every solve, replacing any script an earlier solve left in the folder.
        Files.writeString(script, SCRIPT)
        // `listOfNotNull` drops any absent hint. The script treats a missing `ra` as a blind solve
        // and reports `blind` accordingly.
        val arguments = listOfNotNull(
            "image=${request.imagePath}", "result=${request.resultJson}", "solver=${request.imageSolverScript}",
            "log=${logDirectory.resolve("gallery-solve.js.log")}",
            request.ra?.let { "ra=${number(it)}" }, request.dec?.let { "dec=${number(it)}" },
            request.scaleArcsecPerPx?.let { "scale=${number(it)}" },
        )
        // All arguments travel in one `-r` value, joined by commas; the script splits each element
        // at its first `=`.
        val command = listOf(program.toString(), "--automation-mode", "-n", "--no-startup-scripts",
            "-r=$script,${arguments.joinToString(",")}", "--force-exit")
        // Merged stdout and stderr go to a file, so no pipe has to be drained while the loop
        // waits.
        val process = ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(logDirectory.resolve("pixinsight-$stamp.out").toFile()).start()
        val timeout = solveTimeout()
        // `nanoTime` is monotonic, so changes to the wall clock do not move the deadline; five
        // minutes is 300,000,000,000 ns.
        val deadline = System.nanoTime() + timeout.toNanos()
        // `waitFor` returns true once the process exits; each 200 ms miss rechecks the stop
        // request and the deadline, so a stop takes effect within about 200 ms.
        while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
            val stop = cancelled()
            if (stop || System.nanoTime() > deadline) {
                // Children are killed first, while they can still be found as descendants. The
                // parent's `waitFor` returns only after it has exited.
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly().waitFor()
                // When the stop request and the deadline hold at the same time, the result is
                // `Cancelled`.
                return if (stop) Outcome.Cancelled
                else Outcome.TimedOut("$label: PixInsight did not finish within ${timeout.toMinutes()} min", null)
            }
        }
        // The exit code is not checked here; only the presence of the result file decides, and the
        // code appears just in the failure text.
        if (!Files.isRegularFile(request.resultJson)) {
            return Outcome.Finished(SolveResult(status = "failed",
                error = "PixInsight ended (exit ${process.exitValue()}) without writing its result"))
        }
        return Outcome.Finished(parse(Files.readString(request.resultJson)))
    }

    /**
     * `Locale.ROOT` keeps a dot as the decimal mark in every default locale, so the script's
     * `parseFloat` reads it. For example, 83.8221 becomes "83.82210000", and a scale of 1.25 ″/px
     * becomes "1.25000000", which the script divides by 3600 to get degrees.
     */
    private fun number(value: Double) = String.format(Locale.ROOT, "%.8f", value)

    /** The gallery solve script: reads its `key=value` arguments, solves the image, writes the result JSON. */
    private val SCRIPT = """
        |var args = {};
        |for (var i = 0; i < jsArguments.length; ++i) {
        |   var at = jsArguments[i].indexOf("=");
        |   if (at > 0) args[jsArguments[i].substring(0, at)] = jsArguments[i].substring(at + 1);
        |}
        |var log = [];
        |function note(text) { log.push(text); console.writeln(text); }
        |function finish(result) {
        |   result.finished = (new Date()).toISOString();
        |   result.console = log;
        |   File.writeTextFile(args.result, JSON.stringify(result));
        |   File.writeTextFile(args.log, log.join("\n") + "\n");
        |}
        |try {
        |   var window = ImageWindow.open(args.image)[0];
        |   note("opened " + args.image + " (" + window.mainView.image.width + "x" + window.mainView.image.height + ")");
        |   eval(File.readTextFile(args.solver));
        |   var solver = new ImageSolver();
        |   solver.Init(window, false);
        |   if (args.ra !== undefined) { solver.metadata.ra = parseFloat(args.ra); solver.metadata.dec = parseFloat(args.dec); }
        |   if (args.scale !== undefined) solver.metadata.resolution = parseFloat(args.scale) / 3600;
        |   if (!solver.SolveImage(window)) { finish({ status: "failed", error: "ImageSolver did not solve the image" }); }
        |   else {
        |      var k = {};
        |      window.keywords.forEach(function (w) { k[w.name] = w.strippedValue; });
        |      finish({ status: "solved", blind: args.ra === undefined, catalog: String(solver.solverCfg.catalog),
        |         creator: "ImageSolver", wcs: { imageWidth: window.mainView.image.width, imageHeight: window.mainView.image.height,
        |         ctype1: k.CTYPE1, ctype2: k.CTYPE2, crval1: +k.CRVAL1, crval2: +k.CRVAL2, crpix1: +k.CRPIX1, crpix2: +k.CRPIX2,
        |         cd11: +k.CD1_1, cd12: +k.CD1_2, cd21: +k.CD2_1, cd22: +k.CD2_2 } });
        |   }
        |   window.forceClose();
        |} catch (e) {
        |   finish({ status: "failed", error: String(e) });
        |}
        |""".trimMargin()
}
