/*
 * Stand-in for the weather forecast service (open-meteo's /v1/forecast query form): answers hourly
 * total cloud cover for the asked latitude/longitude and dates, times in epoch seconds. The cover is
 * a smooth weather pattern worked out from the place and the hour (fronts passing every few days).
 */
package stubs.forecast

import com.sun.net.httpserver.HttpExchange
import stubs.LoopbackServer
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/** Serves GET /v1/forecast?latitude=&longitude=&start_date=&end_date= on loopback. */
class ForecastServer(port: Int = 0) : LoopbackServer(port) {
    override fun answer(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val lat = query["latitude"]?.toDoubleOrNull()
        val lon = query["longitude"]?.toDoubleOrNull()
        val start = query["start_date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val end = query["end_date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: start?.plusDays(6)
        if (lat == null || lon == null || start == null || end == null || end.isBefore(start)) {
            send(exchange, 400, """{"error":true,"reason":"latitude, longitude and start_date are required"}""")
            return
        }
        val first = start.atStartOfDay().toEpochSecond(ZoneOffset.UTC)
        val last = end.plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC)
        val times = (first until last step 3600L).toList()
        val cover = times.map { cloudCover(lat, lon, it) }
        send(
            exchange, 200,
            """{"latitude":$lat,"longitude":$lon,"hourly_units":{"time":"unixtime","cloud_cover":"%"},""" +
                """"hourly":{"time":[${times.joinToString(",")}],"cloud_cover":[${cover.joinToString(",")}]}}""",
        )
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) = send(exchange, status, "application/json", body)

    companion object {
        /** Cover in percent: a front every 3.7 days drifting east, with a daily swing. */
        fun cloudCover(lat: Double, lon: Double, epochSec: Long): Int {
            val days = epochSec / 86400.0
            val front = sin(2 * PI * (days / 3.7 - lon / 360.0) + lat / 10.0)
            val daily = sin(2 * PI * (days + lon / 360.0))
            return (50 + 45 * front + 5 * daily).roundToInt().coerceIn(0, 100)
        }
    }
}

/** Starts the stand-in: `ForecastServerKt [port]` (0 or none = any free port). */
fun main(args: Array<String>) {
    val port = ForecastServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("Forecast stand-in on http://127.0.0.1:$port/v1/forecast")
}
