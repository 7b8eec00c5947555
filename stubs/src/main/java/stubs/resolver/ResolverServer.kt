/*
 * Stand-in for the CDS object-name resolver (Sesame over SIMBAD, XML output): answers
 * GET <any path>?<name> from a small table of real objects it holds (J2000 position in degrees,
 * main id, object type, V magnitude, size in arcmin); names match without regard to case or blanks.
 */
package stubs.resolver

import com.sun.net.httpserver.HttpExchange
import stubs.LoopbackServer
import java.net.URLDecoder

/** One object of the table. */
data class SkyObject(
    val mainId: String,
    val raDeg: Double,
    val decDeg: Double,
    val type: String,
    val vMag: Double?,
    val sizeArcmin: Double?,
    val aliases: List<String>,
)

class ResolverServer(port: Int = 0) : LoopbackServer(port) {
    override fun answer(exchange: HttpExchange) {
        // Only the query string is read: the path, which chooses output format and resolvers on
        // the real Sesame, is ignored, and the answer is always XML from Simbad.
        val name = URLDecoder.decode(exchange.requestURI.rawQuery ?: "", Charsets.UTF_8)
        val found = find(name)
        val body = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Sesame>\n<Target option=\"S\">\n<name>")
            append(escape(name)).append("</name>\n")
            if (found == null) {
                append("<INFO>*** Nothing found ***</INFO>\n")
            } else {
                append("<Resolver name=\"S=Simbad\">\n")
                append("<otype>${escape(found.type)}</otype>\n")
                append("<jradeg>${found.raDeg}</jradeg>\n<jdedeg>${found.decDeg}</jdedeg>\n")
                append("<oname>${escape(found.mainId)}</oname>\n")
                found.vMag?.let { append("<mag band=\"V\"><v>$it</v></mag>\n") }
                found.sizeArcmin?.let { append("<size>$it</size>\n") }
                append("</Resolver>\n")
            }
            append("</Target>\n</Sesame>\n")
        }
        send(exchange, 200, "text/xml", body)
    }

    companion object {
        val objects = listOf(
            SkyObject("M 31", 10.684708, 41.268750, "G", 3.44, 190.0, listOf("M31", "NGC 224", "Andromeda Galaxy")),
            SkyObject("M 33", 23.462042, 30.660175, "G", 5.72, 70.0, listOf("NGC 598", "Triangulum Galaxy")),
            SkyObject("M 42", 83.822083, -5.391111, "HII", 4.0, 85.0, listOf("NGC 1976", "Orion Nebula")),
            SkyObject("M 45", 56.601000, 24.114000, "OpC", 1.6, 110.0, listOf("Pleiades")),
            SkyObject("M 13", 250.423475, 36.461319, "GlC", 5.8, 20.0, listOf("NGC 6205", "Hercules Cluster")),
            SkyObject("M 27", 299.901579, 22.721063, "PN", 7.4, 8.0, listOf("NGC 6853", "Dumbbell Nebula")),
            SkyObject("M 51", 202.469575, 47.195258, "G", 8.4, 11.0, listOf("NGC 5194", "Whirlpool Galaxy")),
            SkyObject("M 57", 283.396250, 33.029167, "PN", 8.8, 1.4, listOf("NGC 6720", "Ring Nebula")),
            SkyObject("M 81", 148.888221, 69.065295, "G", 6.94, 27.0, listOf("NGC 3031", "Bode's Galaxy")),
            SkyObject("M 101", 210.802429, 54.348750, "G", 7.86, 29.0, listOf("NGC 5457", "Pinwheel Galaxy")),
            SkyObject("NGC 7000", 314.750000, 44.333333, "HII", 4.0, 120.0, listOf("North America Nebula")),
            SkyObject("* alf Lyr", 279.234735, 38.783689, "dS*", 0.03, null, listOf("Vega", "HD 172167")),
        )

        /**
         * Matching only lowercases and drops blanks and asterisks against this table, while SIMBAD
         * resolves far more name forms.
         */
        private fun key(name: String) = name.lowercase().replace(Regex("[\\s*]"), "")

        fun find(name: String): SkyObject? =
            objects.firstOrNull { o -> (o.aliases + o.mainId).any { key(it) == key(name) } }

        private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }
}

/** Starts the stand-in: `ResolverServerKt [port]` (0 or none = any free port). */
fun main(args: Array<String>) {
    val port = ResolverServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("Name resolver stand-in on http://127.0.0.1:$port/cgi-bin/nph-sesame/-oxp/S")
}
