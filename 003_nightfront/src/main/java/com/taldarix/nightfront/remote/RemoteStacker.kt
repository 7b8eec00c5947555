package com.taldarix.nightfront.remote

import com.taldarix.nightfront.stacking.StackTarget
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The remote stacking host's HTTP calls: which of its targets take a batch, and sending a target
 * an ingest plan with its frames.
 */
object RemoteStacker {
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

    private fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

    /** The targets of the host at [address] that can take the batch; null when no host is set or it cannot be reached. */
    fun candidates(address: String, batchName: String, batchKey: String): List<StackTarget>? {
        if (address.isBlank()) return null
        return runCatching {
            val request = HttpRequest.newBuilder(URI.create("${address.trimEnd('/')}/candidates?batch=${encode(batchName)}&key=${encode(batchKey)}"))
                .timeout(Duration.ofSeconds(10)).GET().build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            check(response.statusCode() == 200) { "HTTP ${response.statusCode()}" }
            response.body().lines().filter(String::isNotBlank).map { StackTarget(it.trim(), address) }
        }.getOrNull()
    }

    /** Sends [plan] and then each frame (by its path under [root]) to [target]; returns the host's receipt. */
    fun send(target: StackTarget, batchKey: String, plan: StackIngestPlan, frames: List<Path>, root: Path): String {
        val base = "${target.address.trimEnd('/')}/ingest/${encode(target.name())}/${encode(batchKey)}"
        post("$base/plan", HttpRequest.BodyPublishers.ofString(Json.encodeToString(plan)))
        for (frame in frames) post("$base/file?path=${encode(root.relativize(frame).toString().replace('\\', '/'))}", HttpRequest.BodyPublishers.ofFile(frame))
        return post("$base/commit", HttpRequest.BodyPublishers.noBody())
    }

    private fun post(url: String, body: HttpRequest.BodyPublisher): String {
        val response = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).POST(body).build(),
            HttpResponse.BodyHandlers.ofString())
        check(response.statusCode() == 200) { "the host answered ${response.statusCode()}: ${response.body()}" }
        return response.body().trim()
    }
}
