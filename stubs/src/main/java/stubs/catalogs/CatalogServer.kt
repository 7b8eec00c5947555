/*
 * Stand-in for the object-catalogue download server that "Fetch catalogs" reaches: serves one small
 * catalogue file, GET <any path> -> CSV (catalog, number, name, RA and Dec J2000 in degrees, type,
 * V magnitude, size in arcmin), made from the deep-sky objects of the name-resolver stand-in's table.
 */
package stubs.catalogs

import com.sun.net.httpserver.HttpServer
import stubs.resolver.ResolverServer
import java.net.InetSocketAddress

class CatalogServer(private val port: Int = 0) {
    private var server: HttpServer? = null

    fun start(): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange ->
            exchange.use {
                val bytes = catalog().toByteArray()
                it.responseHeaders.add("Content-Type", "text/csv")
                it.sendResponseHeaders(200, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    companion object {
        /** Objects with a catalogue number ("M 31", "NGC 7000"); stars are left out. */
        fun catalog(): String = buildString {
            append("catalog,number,name,ra,dec,type,mag,size\n")
            for (o in ResolverServer.objects) {
                val (catalog, number) = o.mainId.split(" ").takeIf { it.size == 2 && it[1].toIntOrNull() != null } ?: continue
                val common = o.aliases.lastOrNull { alias -> alias.none(Char::isDigit) } ?: ""
                append("$catalog,$number,$common,${o.raDeg},${o.decDeg},${o.type},${o.vMag ?: ""},${o.sizeArcmin ?: ""}\n")
            }
        }
    }
}

/** Starts the stand-in: `CatalogServerKt [port]` (0 or none = any free port). */
fun main(args: Array<String>) {
    val port = CatalogServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("Catalogue stand-in on http://127.0.0.1:$port/catalogs/objects.csv")
}
