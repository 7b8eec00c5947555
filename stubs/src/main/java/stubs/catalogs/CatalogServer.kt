/*
 * Stand-in for the object-catalogue download server that "Fetch catalogs" reaches: serves one small
 * catalogue file, GET <any path> -> CSV (catalog, number, name, RA and Dec J2000 in degrees, type,
 * V magnitude, size in arcmin), made from the deep-sky objects of the name-resolver stand-in's table.
 */
package stubs.catalogs

import com.sun.net.httpserver.HttpExchange
import stubs.LoopbackServer
import stubs.resolver.ResolverServer

class CatalogServer(port: Int = 0) : LoopbackServer(port) {
    override fun answer(exchange: HttpExchange) = send(exchange, 200, "text/csv", catalog())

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
