package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.util.ContextTrail
import com.taldarix.nightfront.util.Diagnostics
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.util.UUID
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Plate solving through the nova.astrometry.net API: log in with the user's API key,
 * upload the image as a JPEG, poll the submission until it names a job, poll the job
 * until it ends, then fetch and parse the job's WCS file.
 */
class AstrometryClient(
    /** The nova.astrometry.net API key; null or blank means "not configured". */
    private val apiKey: String?,
    /** Root URL of the service. */
    private val baseUrl: String = "https://nova.astrometry.net",
    /** Total wall-clock budget for one solve, polling included. */
    private val overallTimeoutMs: Long = 15 * 60_000L,
    /** Gap between status polls. */
    private val pollIntervalMs: Long = 5_000L,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 60_000,
) : OnlineSolver {
    companion object {
        /** A reply larger than this is rejected. */
        private const val MAX_REPLY = 4L shl 20

        /**
         * Checks the hints before anything is uploaded; returns the reason they are
         * unusable, or null when they are fine.
         */
        private fun validate(h: OnlineSolveRequest): String? {
            h.scaleHint?.let {
                if (!it.isFinite() || it <= 0.0) return "the image scale hint ($it″/px) is not a positive number"
            }
            // RA and Dec must come as a pair. The checks below then only have to test each value's
            // own range.
            if ((h.ra == null) != (h.dec == null)) return "the position hint has only one of RA and Dec"
            h.ra?.let { if (!it.isFinite()) return "the RA hint is not a number" }
            h.dec?.let { if (!it.isFinite() || it < -90.0 || it > 90.0) return "the Dec hint (${h.dec}°) is off the sphere" }
            if (!h.radiusDeg.isFinite() || h.radiusDeg <= 0.0 || h.radiusDeg > 180.0) {
                return "the search radius (${h.radiusDeg}°) is not in (0, 180]"
            }
            if (!h.scaleTolerance.isFinite() || h.scaleTolerance < 0.0 || h.scaleTolerance >= 1.0) {
                return "the scale tolerance (${h.scaleTolerance}) is not in [0, 1)"
            }
            return null
        }
    }

    /** Status and body of one HTTP exchange. */
    private class HttpReply(val status: Int, val bytes: ByteArray) {
        val isSuccess: Boolean get() = status in 200..299
        fun bodyText(): String = String(bytes, Charsets.UTF_8)
    }

    /** The image encoded as the JPEG that is uploaded, with its own size. */
    class JpegPayload(
        val jpeg: ByteArray,
        val widthPx: Int,
        val heightPx: Int,
        /** Size of the source frame; the returned WCS is scaled back to it when it differs. */
        val sourceWidthPx: Int,
        val sourceHeightPx: Int,
    )

    /**
     * The result of the local half of a solve: either a prepared image or an answer
     * that is already known without any network.
     */
    class SolveAttempt(
        internal val hints: OnlineSolveRequest,
        internal val apiKey: String,
        /** Null exactly when [immediateResult] is set; execute() returns an immediate
         *  result without reaching the network. */
        internal val image: JpegPayload?,
        val immediateResult: OnlineResult?,
    )

    override fun submit(request: OnlineSolveRequest): OnlineJob = OnlineJob(this, prepareAttempt(request))

    /** Prepares and solves in one call. */
    fun solve(hints: OnlineSolveRequest, control: SolveControl): OnlineResult =
        execute(prepareAttempt(hints), control)

    /**
     * Checks the key and the hints and encodes the image, with no network. Yields either
     * an immediate answer (no key, bad hints, unreadable image) or an attempt for [execute].
     */
    fun prepareAttempt(hints: OnlineSolveRequest): SolveAttempt {
        val key = apiKey?.trim() ?: ""
        /**
         * The key is checked before the hints, so a missing key reports NoKey even when
         * the hints are also bad.
         */
        if (key.isEmpty()) {
            return SolveAttempt(hints, key, null, OnlineResult.NoKey("no nova.astrometry.net API key is set"))
        }
        validate(hints)?.let {
            return SolveAttempt(hints, key, null, OnlineResult.Failed(SolveError.BAD_HINTS, it))
        }
        return try {
            SolveAttempt(hints, key, loadJpeg(hints), null)
        } catch (e: SolveAbort) {
            // A SolveAbort from loadJpeg already carries its error category. Any other exception
            // while reading or encoding is reported as NETWORK.
            SolveAttempt(hints, key, null, e.result)
        } catch (e: Exception) {
            SolveAttempt(hints, key, null, OnlineResult.Failed(
                SolveError.NETWORK,
                Diagnostics.describe(e, ContextTrail(listOf(key)))))
        }
    }

    /**
     * The network half of a prepared attempt: login → upload → poll → WCS. Progress and
     * the final state of the submission are written to [control]'s trace.
     */
    fun execute(attempt: SolveAttempt, control: SolveControl): OnlineResult {
        attempt.immediateResult?.let { return it }
        val jpeg = attempt.image
            ?: return OnlineResult.Failed(SolveError.BAD_INPUT, "nothing was prepared")
        val hints = attempt.hints
        val key = attempt.apiKey

        // Diagnostic state, reset per attempt.
        val state = SubmissionState()
        // Helpers write progress through this field. The local copy is what the finally block
        // reads, so the trace reports this attempt's values.
        sessionState = state
        val startNs = System.nanoTime()
        val trace = control.trace
        trace.logLine("astrometry.net solve at $baseUrl: derivative ${jpeg.widthPx}×${jpeg.heightPx} " +
            "from ${jpeg.sourceWidthPx}×${jpeg.sourceHeightPx}, scale " +
            "${hints.scaleHint?.let { "$it″/px" } ?: "none"}, position " +
            (if (hints.ra != null && hints.dec != null) "RA ${hints.ra}°, Dec ${hints.dec}°" else "none") +
            ", overall timeout ${overallTimeoutMs / 1000} s")
        try {
            return runSolve(hints, jpeg, key, ContextTrail(listOf(key)), control)
        } finally {
            // This runs on every exit. A null submission or job id shows that the solve stopped
            // before that step.
            control.trace.logValue("submission id", state.submissionId)
            control.trace.logValue("job id", state.jobId)
            control.trace.logValue("last HTTP status", state.lastHttpStatus)
            control.trace.logValue("transient retries", state.transientRetries)
            control.trace.logValue("elapsed", "${(System.nanoTime() - startNs) / 1_000_000} ms")
        }
    }

    private fun runSolve(hints: OnlineSolveRequest, jpeg: JpegPayload, key: String,
                         initialTrail: ContextTrail, control: SolveControl): OnlineResult {
        var trail = initialTrail
        return try {
            // Example: the default 15 minutes is 9×10^11 ns, far inside Long range. One deadline
            // covers login, upload, polling and the WCS fetch together.
            val deadline = System.nanoTime() + overallTimeoutMs * 1_000_000L

            checkDeadline(control, deadline)
            val serviceSession = login(key, trail, control, deadline)
            // From here on the trail holds both the key and the service session. Because trail is
            // a var, the catch below describes a failure with whichever trail was current when it
            // happened.
            trail = ContextTrail(listOf(key, serviceSession))

            checkDeadline(control, deadline)
            val subId = uploadImage(hints, jpeg, serviceSession, trail, control, deadline)
            sessionState.submissionId = subId

            val jobId = pollSubmission(subId, trail, control, deadline)
            sessionState.jobId = jobId

            pollJob(jobId, trail, control, deadline)

            val (wcs, flipped) = fetchWcs(jobId, jpeg, hints, trail, control, deadline)
            OnlineResult.Solved(wcs, flipped, submissionId = subId, jobId = jobId)
        } catch (e: SolveAbort) {
            e.result
        } catch (e: Exception) {
            OnlineResult.Failed(SolveError.NETWORK, Diagnostics.describe(e, trail))
        }
    }

    /** State of the current submission, recorded as it progresses so the trace can say
     *  where a solve stopped. Written by the solving thread, hence volatile. */
    private class SubmissionState {
        @Volatile var lastHttpStatus: String? = null
        @Volatile var transientRetries: Int = 0
        @Volatile var submissionId: Long? = null
        @Volatile var jobId: Long? = null
    }

    @Volatile
    private var sessionState = SubmissionState()

    /** Decodes the selected image and encodes it as the JPEG that is uploaded. */
    private fun loadJpeg(hints: OnlineSolveRequest): JpegPayload {
        if (!Files.isRegularFile(hints.path)) fail(SolveError.BAD_INPUT, "${hints.path.fileName} is not a readable file")
        val decoded = when (val r = InboxSorter.read(hints.path)) {
            is ImageReadResult.Decoded -> r
            is ImageReadResult.Failure -> fail(SolveError.BAD_INPUT, r.reason)
        }
        val image = decoded.image
        val out = ByteArrayOutputStream()
        val writer = ImageIO.getImageWritersByFormatName("jpeg").asSequence().firstOrNull()
            ?: fail(SolveError.ENCODING_FAILED, "no JPEG writer")
        try {
            ImageIO.createImageOutputStream(out).use { ios ->
                writer.output = ios
                val param = writer.defaultWriteParam
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                param.compressionQuality = 0.9f
                writer.write(null, IIOImage(image, null, null), param)
            }
        } finally {
            writer.dispose()
        }
        // By now use has closed the image stream, so all encoded bytes are in out.
        val bytes = out.toByteArray()
        return JpegPayload(bytes, image.width, image.height,
            decoded.sourceWidth, decoded.sourceHeight)
    }

    private fun login(key: String, trail: ContextTrail, control: SolveControl, deadline: Long): String {
        // Here "key" is the attempt's apiKey field, which prepareAttempt fills with the
        // trimmed API key. The login trades it for the service session returned below.
        val requestJson = buildJsonObject {
            put("apikey", key)
        }.toString()
        val body = "request-json=${URLEncoder.encode(requestJson, Charsets.UTF_8)}"
            .toByteArray(Charsets.UTF_8)
        val reply = httpRequest("POST", "/api/login", body, "application/x-www-form-urlencoded",
            trail, SolveError.LOGIN_FAILED)
        val json = parseJsonReply(reply, trail, SolveError.LOGIN_FAILED)
        if (jsonString(json, "status") != "success") {
            // Without a message field, the raw reply body, summarized, explains the refusal.
            val reason = jsonString(json, "message") ?: reply.bodyText()
            fail(SolveError.LOGIN_FAILED, trail.mask("the server refused the login: ${summarizeText(reason, trail)}"))
        }
        val session = jsonString(json, "session")
        if (session.isNullOrBlank()) fail(SolveError.LOGIN_FAILED, "the login reply carried no session")
        return session
    }

    private fun uploadImage(hints: OnlineSolveRequest, jpeg: JpegPayload, session: String, trail: ContextTrail,
                            control: SolveControl, deadline: Long): Long {
        // The hint is per source pixel; rescale it to the pixels of the uploaded JPEG.
        val hintScale = hints.scaleHint?.let { it * jpeg.sourceHeightPx / jpeg.heightPx }
        val requestJson = buildJsonObject {
            put("session", session)
            put("allow_commercial_use", "n")
            put("allow_modifications", "n")
            put("publicly_visible", "n")
            // Asks the service for no polynomial distortion terms, so the returned header fits the
            // plain TAN model that fetchWcs builds.
            put("tweak_order", 0)
            put("crpix_center", true)
            if (hintScale != null) {
                put("scale_units", "arcsecperpix")
                put("scale_type", "ul")
                // Example: take a 1.2″/px hint on a 6000 px tall frame sent as a 1500 px tall
                // JPEG. That gives 4.8″/px, and a tolerance of 0.1 sends bounds of 4.32 and 5.28.
                // validate keeps the tolerance below 1, so the lower bound stays positive.
                put("scale_lower", hintScale * (1.0 - hints.scaleTolerance))
                put("scale_upper", hintScale * (1.0 + hints.scaleTolerance))
            }
            // validate guarantees that RA and Dec are both set or both null, so the position hint
            // is sent whole or not at all.
            if (hints.ra != null && hints.dec != null) {
                put("center_ra", hints.ra)
                put("center_dec", hints.dec)
                put("radius", hints.radiusDeg)
            }
        }.toString()

        // The boundary must not occur inside any part. 32 random hex digits make a clash with the
        // JPEG bytes practically impossible.
        val boundary = "----NightFront${UUID.randomUUID().toString().replace("-", "")}"
        val body = ByteArrayOutputStream()
        fun field(name: String, value: String) {
            body.writeUtf8("--$boundary\r\n")
            body.writeUtf8("Content-Disposition: form-data; name=\"$name\"\r\n")
            body.writeUtf8("Content-Type: text/plain\r\n\r\n")
            body.writeUtf8("$value\r\n")
        }
        field("request-json", requestJson)
        body.writeUtf8("--$boundary\r\n")
        body.writeUtf8("Content-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n")
        body.writeUtf8("Content-Type: image/jpeg\r\n\r\n")
        body.write(jpeg.jpeg)
        // Each part ends in CRLF before the next delimiter, and the closing delimiter carries the
        // trailing "--", as multipart/form-data requires.
        body.writeUtf8("\r\n--$boundary--\r\n")

        val reply = httpRequest("POST", "/api/upload", body.toByteArray(), "multipart/form-data; boundary=$boundary",
            trail, SolveError.UPLOAD_FAILED)
        val json = parseJsonReply(reply, trail, SolveError.UPLOAD_FAILED)
        if (jsonString(json, "status") != "success") {
            val reason = jsonString(json, "message") ?: jsonString(json, "errormessage") ?: reply.bodyText()
            fail(SolveError.UPLOAD_FAILED, trail.mask("the upload was refused: ${summarizeText(reason, trail)}"))
        }
        // A missing, null or non-numeric subid fails the upload.
        return jsonLong(json, "subid") ?: fail(SolveError.UPLOAD_FAILED, "the upload reply carried no submission id")
    }

    /** A transient failure of a polling request, retried by [fetchWithRetry]. */
    private class RetryableNetworkError(val detail: String) : RuntimeException(null, null, false, false)

    /** Runs [fetch], retrying transient failures after a poll interval; six failures
     *  in a row, the deadline or a cancel end the solve. */
    private fun fetchWithRetry(
        control: SolveControl,
        deadline: Long,
        fetch: () -> HttpReply,
    ): HttpReply {
        /**
         * attempts counts consecutive failures of this call only and starts again on each call,
         * while transientRetries accumulates over the whole solve. Five retries at the default 5 s
         * interval add about 25 s of waiting, still bounded by the deadline.
         */
        var attempts = 0
        while (true) {
            try {
                return fetch()
            } catch (e: RetryableNetworkError) {
                attempts += 1
                sessionState.transientRetries += 1
                if (attempts >= 6) {
                    fail(SolveError.NETWORK, "${e.detail} ($attempts tries in a row failed)")
                }
                sleepPollInterval(control, deadline)
            }
        }
    }

    /** A transient failure worth retrying: any 5xx, or rate limiting (429). */
    private fun shouldRetry(status: Int): Boolean =
        status >= 500 || status == 429

    /** One request → its reply, failing on connection trouble or a non-2xx status.
     *  Messages pass through the trail and [summarizeText]. */
    private fun httpRequest(
        method: String,
        path: String,
        body: ByteArray?,
        contentType: String?,
        trail: ContextTrail,
        failureCode: SolveError,
        /** Whether a connection failure or a transient status (5xx / 429) surfaces as
         *  [RetryableNetworkError] for [fetchWithRetry]. Only the polling GETs pass true. */
        retryableWithSolveTimeout: Boolean = false,
    ): HttpReply {
        val reply = try {
            val url = URI.create(baseUrl.trimEnd('/') + path).toURL()
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = connectTimeoutMs
                conn.readTimeout = readTimeoutMs
                conn.setRequestProperty("User-Agent", "NightFront (sky map; +astrometry.net client)")
                conn.setRequestProperty("Referer", baseUrl.trimEnd('/') + "/")
                conn.setRequestProperty("Accept", "*/*")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", contentType ?: "application/octet-stream")
                    // Sends a Content-Length header and streams the body instead of having the
                    // connection buffer a second copy.
                    conn.setFixedLengthStreamingMode(body.size)
                    conn.outputStream.use { it.write(body) }
                }
                val status = conn.responseCode
                // Status, method and path (query dropped), kept for the trace.
                sessionState.lastHttpStatus = "$status from $method ${path.substringBefore('?')}"
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                // A failing status with no error stream yields an empty body rather than an
                // exception.
                HttpReply(status, stream?.use(::readBody) ?: ByteArray(0))
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            // For polling GETs, any IOException becomes a retry: read timeouts, and the size cap
            // thrown by readBody. Other requests fail at once with NETWORK.
            if (retryableWithSolveTimeout) throw RetryableNetworkError(Diagnostics.describe(e, trail))
            fail(SolveError.NETWORK, Diagnostics.describe(e, trail))
        }
        // Only 5xx and 429 are retried. Any other non-2xx status fails with the caller's code,
        // even while polling.
        if (!reply.isSuccess && retryableWithSolveTimeout && shouldRetry(reply.status)) {
            throw RetryableNetworkError(trail.mask("HTTP ${reply.status} from $path: ${summarizeText(reply.bodyText(), trail)}"))
        }
        if (!reply.isSuccess) {
            fail(failureCode, trail.mask("HTTP ${reply.status} from $path: ${summarizeText(reply.bodyText(), trail)}"))
        }
        return reply
    }

    private fun readBody(stream: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (true) {
            val n = stream.read(chunk)
            if (n < 0) break
            out.write(chunk, 0, n)
            // The check comes after each chunk, so up to 8191 bytes past the cap may be read
            // before the IOException. httpRequest treats that like a connection failure.
            if (out.size() > MAX_REPLY) throw IOException("reply larger than $MAX_REPLY bytes")
        }
        return out.toByteArray()
    }

    private fun parseJsonReply(reply: HttpReply, trail: ContextTrail, failureCode: SolveError): JsonObject {
        val root = try {
            (Json.parseToJsonElement(reply.bodyText()) as? JsonObject)
        } catch (_: Exception) {
            null
        }
        // A valid JSON array or scalar is rejected the same way as unparseable text.
        return root ?: fail(failureCode, trail.mask("the server's reply was not JSON: ${summarizeText(reply.bodyText(), trail)}"))
    }

    private fun jsonString(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

    private fun jsonLong(obj: JsonObject, key: String): Long? =
        (obj[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }
            ?.let { it.longOrNull ?: it.intOrNull?.toLong() }

    // Passed through the trail, whitespace collapsed, cut to 160 characters.
    private fun summarizeText(s: String, trail: ContextTrail): String =
        Diagnostics.truncate(
            trail.mask(s).replace(Regex("""\s+"""), " ").trim(),
            160,
        )

    private fun fail(error: SolveError, detail: String): Nothing =
        throw SolveAbort(OnlineResult.Failed(error, detail))

    private fun checkDeadline(control: SolveControl, deadline: Long) {
        // Cancellation is checked first, so a cancel past the deadline reports CANCELLED rather
        // than TIMED_OUT.
        if (control.isCancelled) fail(SolveError.CANCELLED, "cancelled")
        if (System.nanoTime() >= deadline) {
            fail(SolveError.TIMED_OUT, "no answer within ${overallTimeoutMs / 1000} s")
        }
    }

    /**
     * Wait out the poll interval in 50 ms slices so a cancel or the deadline is
     * noticed within a slice instead of after the full interval.
     */
    private fun sleepPollInterval(control: SolveControl, deadline: Long) {
        // The loop may overrun end by up to one 50 ms slice. A cancel or the deadline ends it
        // early by failing the solve.
        val end = System.nanoTime() + pollIntervalMs * 1_000_000L
        while (System.nanoTime() < end) {
            checkDeadline(control, deadline)
            try {
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag for the caller before turning the interrupt into a
                // cancel.
                Thread.currentThread().interrupt()
                fail(SolveError.CANCELLED, "cancelled")
            }
        }
    }

    private fun ByteArrayOutputStream.writeUtf8(s: String) = write(s.toByteArray(Charsets.UTF_8))

    /** Polls the submission until it names a job, and returns that job's id. */
    private fun pollSubmission(subId: Long, trail: ContextTrail, control: SolveControl, deadline: Long): Long {
        while (true) {
            checkDeadline(control, deadline)
            val json = parseJsonReply(
                fetchWithRetry(control, deadline) {
                    httpRequest("GET", "/api/submissions/$subId", null, null, trail, SolveError.NETWORK,
                        retryableWithSolveTimeout = true)
                },
                trail, SolveError.NETWORK)
            // A submission-level error means the service could not process the upload at all.
            jsonString(json, "error_message")?.takeIf { it.isNotBlank() }?.let { serviceError ->
                fail(SolveError.SUBMISSION_FAILED, trail.mask(
                    "nova.astrometry.net could not process submission $subId: ${summarizeText(serviceError, trail)}"))
            }
            val jobs = json["jobs"] as? JsonArray
            // Null and non-numeric entries are skipped, and the first numeric entry is taken.
            // Until one appears, polling continues.
            val jobId = jobs?.firstNotNullOfOrNull {
                (it as? JsonPrimitive)?.takeIf { v -> v !is JsonNull }?.let { v -> v.longOrNull }
            }
            if (jobId != null) return jobId
            sleepPollInterval(control, deadline)
        }
    }

    private fun pollJob(jobId: Long, trail: ContextTrail, control: SolveControl, deadline: Long) {
        while (true) {
            checkDeadline(control, deadline)
            val status = jsonString(
                parseJsonReply(
                    fetchWithRetry(control, deadline) {
                        httpRequest("GET", "/api/jobs/$jobId", null, null, trail, SolveError.NETWORK,
                            retryableWithSolveTimeout = true)
                    },
                    trail, SolveError.NETWORK),
                "status")
            // A missing or unknown status counts as still running. A job that never reports
            // success or failure is ended only by the deadline or a cancel.
            when (status) {
                "success" -> return
                "failure" -> fail(SolveError.SOLVE_FAILED, "nova.astrometry.net could not match this field (job $jobId failed)")
                // Anything else is still in progress.
                else -> sleepPollInterval(control, deadline)
            }
        }
    }

    private fun fetchWcs(jobId: Long, jpeg: JpegPayload, hints: OnlineSolveRequest, trail: ContextTrail,
                         control: SolveControl, deadline: Long): Pair<TanWcs, Boolean> {
        checkDeadline(control, deadline)
        // /wcs_file answers a FITS header describing the uploaded JPEG.
        val reply = fetchWithRetry(control, deadline) {
            httpRequest("GET", "/wcs_file/$jobId", null, null, trail, SolveError.NETWORK,
                retryableWithSolveTimeout = true)
        }
        // FITS headers are ASCII cards, and ISO-8859-1 maps every byte to one character, so card
        // boundaries stay in place. The header is read against the JPEG's size because the JPEG is
        // what was solved.
        val headers = ImageHeaders.parse(String(reply.bytes, Charsets.ISO_8859_1),
            ImageRowOrder.TOP_DOWN, jpeg.widthPx, jpeg.heightPx)
        return when (headers) {
            is ReadResult.Failure -> fail(SolveError.NO_WCS, trail.mask("the returned WCS is unusable: ${headers.reason}"))
            is ReadResult.Success -> {
                // Example: a 1500×1000 JPEG made from a 6000×4000 frame gives a WCS that is scaled
                // up to 6000×4000. A full-size upload is used as is.
                val wcs = if (jpeg.widthPx == jpeg.sourceWidthPx && jpeg.heightPx == jpeg.sourceHeightPx) {
                    headers.wcs
                } else {
                    headers.wcs.scaled(jpeg.sourceWidthPx, jpeg.sourceHeightPx)
                }
                wcs to headers.flipped
            }
        }
    }

    /**
     * Built without a stack trace or suppression, since it only carries a finished result up to
     * runSolve.
     */
    private class SolveAbort(val result: OnlineResult) : RuntimeException(null, null, false, false)
}
