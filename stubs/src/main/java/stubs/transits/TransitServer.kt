/*
 * Stand-in for the ExoClock planet database (the transit ephemerides of known exoplanets): answers
 * GET <any path> with a JSON object of the planets it holds, keyed by name, each with its mid-transit
 * epoch (t0_bjd_tdb), period_days, duration_hours, depth_r_mmag, the host's v_mag, J2000 ra_j2000/dec_j2000
 * (sexagesimal) and an observing priority. The table holds published ephemerides of a few real planets.
 */
package stubs.transits

import com.sun.net.httpserver.HttpExchange
import stubs.LoopbackServer
import java.util.Locale

/** One planet of the table. */
data class TransitPlanet(
    val name: String,
    val t0Bjd: Double,
    val periodDays: Double,
    val durationHours: Double,
    val depthMmag: Double,
    val vMag: Double,
    val ra: String,
    val dec: String,
    val priority: String,
)

class TransitServer(port: Int = 0) : LoopbackServer(port) {
    override fun answer(exchange: HttpExchange) = send(exchange, 200, "application/json", json())

    companion object {
        val planets = listOf(
            TransitPlanet("HD189733b", 2454279.436714, 2.21857567, 1.827, 28.0, 7.67, "20:00:43.71", "+22:42:39.1", "low"),
            TransitPlanet("HD209458b", 2452826.628521, 3.52474859, 3.07, 16.0, 7.65, "22:03:10.77", "+18:53:03.5", "low"),
            TransitPlanet("WASP-12b", 2456176.66826, 1.09142, 3.0, 14.0, 11.57, "06:30:32.79", "+29:40:20.3", "medium"),
            TransitPlanet("HAT-P-7b", 2454954.357462, 2.2047354, 4.0, 6.6, 10.48, "19:28:59.35", "+47:58:10.2", "medium"),
            TransitPlanet("TrES-3b", 2454185.9104, 1.30618608, 1.3, 28.0, 12.4, "17:52:07.02", "+37:32:46.2", "low"),
            TransitPlanet("WASP-43b", 2455726.54336, 0.81347753, 1.16, 27.0, 12.4, "10:19:38.01", "-09:48:22.6", "low"),
            TransitPlanet("Qatar-1b", 2455518.41094, 1.42002406, 1.6, 22.0, 12.8, "20:13:31.61", "+65:09:43.5", "medium"),
            TransitPlanet("HAT-P-32b", 2454420.44637, 2.15000825, 3.1, 25.0, 11.3, "02:04:10.28", "+46:41:16.2", "low"),
            TransitPlanet("WASP-33b", 2454163.22373, 1.2198669, 2.85, 11.0, 8.3, "02:26:51.06", "+37:33:01.7", "high"),
        )

        fun json(): String = planets.joinToString(",\n", "{\n", "\n}\n") { p ->
            String.format(
                Locale.ROOT,
                "\"%s\": {\"name\": \"%s\", \"t0_bjd_tdb\": %.6f, \"period_days\": %.8f, \"duration_hours\": %.3f, " +
                    "\"depth_r_mmag\": %.1f, \"v_mag\": %.2f, \"ra_j2000\": \"%s\", \"dec_j2000\": \"%s\", \"priority\": \"%s\"}",
                p.name, p.name, p.t0Bjd, p.periodDays, p.durationHours, p.depthMmag, p.vMag, p.ra, p.dec, p.priority,
            )
        }
    }
}

/** Starts the stand-in: `TransitServerKt [port]` (0 or none = any free port). */
fun main(args: Array<String>) {
    val port = TransitServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("Transit ephemerides stand-in on http://127.0.0.1:$port/database/planets_json")
}
