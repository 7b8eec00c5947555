/*
 * The base of the HTTP stand-ins: a small server on 127.0.0.1 that hands every request to answer().
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

abstract class LoopbackServer(private val port: Int) {
    private var server: HttpServer? = null

    /** Starts the server; returns its port (any free one when 0 was given). */
    fun start(): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> exchange.use { answer(it) } }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    protected abstract fun answer(exchange: HttpExchange)

    protected fun send(exchange: HttpExchange, status: Int, contentType: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
