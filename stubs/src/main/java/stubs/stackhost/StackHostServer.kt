/*
 * Stand-in for the remote stacking host (a machine that stacks for NightFront): lists the targets
 * that take a batch (GET /candidates?batch=&key=), and for a target and batch receives the ingest
 * plan (POST /ingest/<target>/<batch>/plan), the frames (POST .../file?path=<relative path>) and the
 * commit (POST .../commit), which answers a receipt naming what arrived. What it receives is kept
 * under its folder, one subfolder per target and batch.
 */
package stubs.stackhost

import com.sun.net.httpserver.HttpExchange
import stubs.LoopbackServer
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path

class StackHostServer(private val folder: Path, private val targets: List<String> = listOf("stacker-1"), port: Int = 0) : LoopbackServer(port) {
    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

    override fun answer(exchange: HttpExchange) {
        val parts = exchange.requestURI.rawPath.split('/').filter(String::isNotEmpty).map { URLDecoder.decode(it, Charsets.UTF_8) }
        when {
            parts == listOf("candidates") && query(exchange)["batch"] != null ->
                send(exchange, 200, "text/plain", targets.joinToString("\n"))
            parts.size == 4 && parts[0] == "ingest" && parts[1] in targets && exchange.requestMethod == "POST" -> {
                val batch = Files.createDirectories(folder.resolve(parts[1]).resolve(parts[2].replace(Regex("[^A-Za-z0-9_.@-]"), "_")))
                val body = exchange.requestBody.readAllBytes()
                when (parts[3]) {
                    "plan" -> Files.write(batch.resolve("plan.json"), body).let { send(exchange, 200, "text/plain", "plan received") }
                    "file" -> {
                        val relative = Path.of(query(exchange)["path"].orEmpty()).normalize()
                        if (relative.toString().isEmpty() || relative.isAbsolute || relative.startsWith("..")) {
                            send(exchange, 400, "text/plain", "bad path")
                        } else {
                            val file = batch.resolve("frames").resolve(relative)
                            Files.createDirectories(file.parent)
                            Files.write(file, body)
                            send(exchange, 200, "text/plain", "file received")
                        }
                    }
                    "commit" -> {
                        val plan = batch.resolve("plan.json")
                        val frames = batch.resolve("frames")
                        val count = if (Files.isDirectory(frames)) Files.walk(frames).use { w -> w.filter(Files::isRegularFile).count() } else 0
                        if (!Files.exists(plan)) send(exchange, 409, "text/plain", "no plan received")
                        else send(exchange, 200, "text/plain", "queued on ${parts[1]}: plan of ${Files.size(plan)} bytes and $count frame(s)")
                    }
                    else -> send(exchange, 404, "text/plain", "unknown call")
                }
            }
            else -> send(exchange, 404, "text/plain", "unknown call")
        }
    }
}

/** Starts the stand-in: `StackHostServerKt <port> [folder]`. */
fun main(args: Array<String>) {
    val folder = Path.of(args.getOrElse(1) { "stackhost" })
    val port = StackHostServer(folder, port = args.getOrElse(0) { "0" }.toInt()).start()
    println("remote stacking host stand-in on http://127.0.0.1:$port, keeping what it receives in $folder")
}
