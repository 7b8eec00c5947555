// Stand-in for the nova.astrometry.net web API (the service cannot be reached from here): the five
// calls the program makes (login, upload, submission and job status, WCS file), on loopback. Each
// upload is solved for real by Debian's solve-field in the background; the polls answer from that run.
package stubs.astrometry

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/** The API on 127.0.0.1:[port] (0 = any free port). Only [acceptedKey] logs in when it is set. */
class AstrometryApi(port: Int = 0, private val acceptedKey: String? = null) {
    private class Job(val dir: Path) {
        @Volatile var started = false
        @Volatile var status = "solving"
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val solver = Executors.newSingleThreadExecutor()
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val jobs = ConcurrentHashMap<Long, Job>()
    private val ids = AtomicLong(1000)
    private val work = Files.createTempDirectory("astrometry-stub")

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange -> runCatching { route(exchange) }.onFailure { reply(exchange, 500, "{}") } }
        server.start()
    }

    fun stop() {
        server.stop(0)
        solver.shutdownNow()
        solver.awaitTermination(10, TimeUnit.SECONDS)
        work.toFile().deleteRecursively()
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readAllBytes()
        when {
            path == "/api/login" && exchange.requestMethod == "POST" -> {
                val form = String(body).split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
                val key = field(form["request-json"].orEmpty(), "apikey").orEmpty()
                // When acceptedKey is null, any non-blank key logs in, unlike the real service,
                // which accepts only keys of registered accounts.
                if (key.isBlank() || (acceptedKey != null && key != acceptedKey)) {
                    reply(exchange, 200, """{"status": "error", "errormessage": "bad apikey: $key"}""")
                } else {
                    val session = UUID.randomUUID().toString().replace("-", "")
                    sessions += session
                    reply(exchange, 200, """{"status": "success", "message": "authenticated user", "session": "$session"}""")
                }
            }
            path == "/api/upload" && exchange.requestMethod == "POST" -> upload(exchange, body)
            path.startsWith("/api/submissions/") -> {
                val job = jobs[path.substringAfterLast('/').toLongOrNull()] ?: return reply(exchange, 404, "{}")
                val id = path.substringAfterLast('/')
                reply(exchange, 200, """{"jobs": [${if (job.started) id else ""}], "error_message": null}""")
            }
            path.startsWith("/api/jobs/") -> {
                val job = jobs[path.substringAfterLast('/').toLongOrNull()] ?: return reply(exchange, 404, "{}")
                reply(exchange, 200, """{"status": "${job.status}"}""")
            }
            path.startsWith("/wcs_file/") -> {
                val job = jobs[path.substringAfterLast('/').toLongOrNull()]
                val wcs = job?.dir?.resolve("image.wcs")
                if (job?.status != "success" || wcs == null || !Files.isRegularFile(wcs)) return reply(exchange, 404, "not solved")
                reply(exchange, 200, Files.readAllBytes(wcs), "application/fits")
            }
            else -> reply(exchange, 404, "{}")
        }
    }

    /** Keeps the JPEG of a multipart upload and solves it in the background; the submission and job share one id. */
    private fun upload(exchange: HttpExchange, body: ByteArray) {
        val boundary = "--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val text = String(body, Charsets.ISO_8859_1)
        val parts = text.split(boundary).filter { it.contains("\r\n\r\n") }
        fun part(name: String) = parts.firstOrNull { it.contains("name=\"$name\"") }
            ?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")
        val request = part("request-json")
        val file = part("file")
        if (request == null || file == null || field(request, "session") !in sessions) {
            return reply(exchange, 200, """{"status": "error", "errormessage": "no session or no file"}""")
        }
        val id = ids.incrementAndGet()
        val job = Job(Files.createDirectories(work.resolve("$id")))
        Files.write(job.dir.resolve("image.jpg"), file.toByteArray(Charsets.ISO_8859_1))
        jobs[id] = job
        solver.submit { solve(job, request) }
        // The hash here is the submission id, whereas the real service returns a hash of the
        // uploaded file; the job also reuses the submission id, while the real service numbers
        // jobs separately.
        reply(exchange, 200, """{"status": "success", "subid": $id, "hash": "$id"}""")
    }

    private fun solve(job: Job, request: String) {
        job.started = true
        val command = mutableListOf("solve-field", "--no-plots", "--overwrite", "--dir", job.dir.toString(),
            "--crpix-center", "--no-tweak", "--cpulimit", "120")
        field(request, "scale_lower")?.let { low ->
            command += listOf("--scale-units", "arcsecperpix", "--scale-low", low, "--scale-high", field(request, "scale_upper") ?: low)
        }
        field(request, "center_ra")?.let { ra ->
            command += listOf("--ra", ra, "--dec", field(request, "center_dec") ?: "0", "--radius", field(request, "radius") ?: "10")
        }
        command += job.dir.resolve("image.jpg").toString()
        val process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(job.dir.resolve("solve.log").toFile()).start()
        try {
            process.waitFor()
        } catch (_: InterruptedException) {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
        job.status = if (Files.isRegularFile(job.dir.resolve("image.solved"))) "success" else "failure"
    }

    private fun field(json: String, name: String): String? =
        Regex(""""$name"\s*:\s*(?:"([^"]*)"|([-+0-9.eE]+|true|false))""").find(json)?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } }

    private fun reply(exchange: HttpExchange, status: Int, text: String) = reply(exchange, status, text.toByteArray(), "application/json")

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Starts the stand-in: `AstrometryApiKt [port] [accepted key]`. */
fun main(args: Array<String>) {
    val api = AstrometryApi(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1))
    println("astrometry.net stand-in at ${api.url}")
}
