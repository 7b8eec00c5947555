/*
 * Exercises the online client against a local API server that accepts one key. The tests cover a
 * solved upload, the absence of any request without a key, a refused key, and solves that run out
 * of time or are cancelled. Each test writes its own drawn star field into the temporary folder,
 * and the server is stopped after every test.
 */
package com.taldarix.nightfront.skymap

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import org.junit.jupiter.api.io.TempDir
import stubs.astrometry.AstrometryApi

class AstrometryClientTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Built with KEY as the key it accepts; the refused-key test passes a different one.
     */
    private val api = AstrometryApi(acceptedKey = KEY)

    @AfterTest
    fun stop() = api.stop()

    @Test
    fun `solves an image larger than the upload and scales the WCS back to it`() {
        // At 2400×1800 the image is larger than what the client uploads, so the returned WCS must
        // be scaled back to these pixel counts for assertSolvedBy's size check to pass.
        val field = StarField(ra = 150.0, dec = 30.0, scale = 3.0, width = 2400, height = 1800)
        val image = field.write(dir.resolve("field.png"))
        val client = AstrometryClient(KEY, api.url, pollIntervalMs = 200)
        val result = client.solve(OnlineSolveRequest(image, 3.0, null, null), SolveControl())
        val solved = assertIs<OnlineResult.Solved>(result, result.toString())
        field.assertSolvedBy(solved.value)
        assertFalse(solved.flipped)
    }

    @Test
    fun `without a key nothing is sent`() {
        val calls = AtomicInteger()
        // Port 0 lets the system pick a free loopback port; the handler counts every request and
        // answers 500 with no body.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { calls.incrementAndGet(); it.sendResponseHeaders(500, -1); it.close() }
        server.start()
        try {
            val image = StarField(150.0, 30.0, 18.0, 400, 300).write(dir.resolve("field.png"))
            // Both a null and a blank key must give NoKey.
            for (key in listOf(null, "  ")) {
                val result = AstrometryClient(key, "http://127.0.0.1:${server.address.port}")
                    .solve(OnlineSolveRequest(image, 18.0, null, null), SolveControl())
                assertIs<OnlineResult.NoKey>(result)
            }
            // Zero calls shows the client gave up before sending anything, not after a failed
            // request.
            assertEquals(0, calls.get())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a refused key is named by its code and never shown`() {
        val image = StarField(150.0, 30.0, 18.0, 400, 300).write(dir.resolve("field.png"))
        val wrong = "wrong-key-5c1e"
        val result = AstrometryClient(wrong, api.url).solve(OnlineSolveRequest(image, 18.0, null, null), SolveControl())
        val failed = assertIs<OnlineResult.Failed>(result)
        assertEquals(SolveError.LOGIN_FAILED, failed.code)
        // The message must name the failure without containing the key text itself.
        assertFalse(wrong in failed.message, failed.message)
    }

    @Test
    fun `a solve past its time or cancelled ends as such`() {
        val image = StarField(150.0, 30.0, 18.0, 400, 300).write(dir.resolve("field.png"))
        val request = OnlineSolveRequest(image, 18.0, null, null)
        // An overall limit of 300 ms with 100 ms polls leaves room for only a few polls before the
        // deadline ends the solve.
        val late = AstrometryClient(KEY, api.url, overallTimeoutMs = 300, pollIntervalMs = 100).solve(request, SolveControl())
        assertEquals(SolveError.TIMED_OUT, assertIs<OnlineResult.Failed>(late).code)

        val context = SolveControl()
        var cancelled: OnlineResult? = null
        val solving = thread { cancelled = AstrometryClient(KEY, api.url, pollIntervalMs = 100).solve(request, context) }
        // Cancelling 150 ms in lands between polls of the running solve, which must then end as
        // CANCELLED.
        Thread.sleep(150)
        context.cancel()
        solving.join(10_000)
        assertEquals(SolveError.CANCELLED, assertIs<OnlineResult.Failed>(cancelled).code)
    }

    private companion object {
        const val KEY = "test-key-7f3a"
    }
}
