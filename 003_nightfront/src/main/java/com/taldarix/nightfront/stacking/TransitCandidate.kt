package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.astro.Ephemeris
import com.taldarix.nightfront.astro.Night
import com.taldarix.nightfront.model.Location
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * One transit of tonight's list: the times in epoch seconds and, for the columns, display strings
 * ([exoClock] is the planet's ExoClock priority). [observed]: some of the transit is dark and high enough.
 */
data class TransitCandidate(
    val key: String,
    val name: String,
    val raDeg: Double,
    val decDeg: Double,
    val ingressSec: Long,
    val midSec: Long,
    val egressSec: Long,
    val observed: Boolean,
    val ingress: String,
    val mid: String,
    val egress: String,
    val observable: String,
    val maxAlt: String,
    val depth: String,
    val hostV: String,
    val exoClock: String,
)

/** A planet's transit ephemeris: mid-transit epoch (BJD_TDB) and period, the transit's length and depth, the host star. */
data class TransitEphemeris(
    val name: String,
    val t0Bjd: Double,
    val periodDays: Double,
    val durationHours: Double,
    val depthMmag: Double,
    val hostV: Double?,
    val raDeg: Double,
    val decDeg: Double,
    val priority: String,
)

/** Reads the ExoClock planet list (a JSON object of planets by name, or an array) and finds a night's transits. */
object TransitEphemerides {
    /** The setting holding the planet list's address. */
    const val URL_SETTING = "transits.url"
    const val DEFAULT_URL = "https://www.exoclock.space/database/planets_json"

    private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")

    fun fetch(url: String): List<TransitEphemeris> {
        val response = try {
            client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw IOException("cannot reach the transit ephemerides at $url (${e.message ?: e.javaClass.simpleName})", e)
        }
        check(response.statusCode() == 200) { "transit ephemerides answered HTTP ${response.statusCode()}" }
        return parse(response.body())
    }

    fun parse(text: String): List<TransitEphemeris> {
        val planets: List<JsonElement> = when (val root = Json.parseToJsonElement(text)) {
            is JsonArray -> root
            is JsonObject -> root.values.toList()
            else -> emptyList()
        }
        return planets.mapNotNull { element ->
            val o = element.jsonObject
            fun text(k: String) = o[k]?.jsonPrimitive?.contentOrNull
            fun number(k: String) = o[k]?.jsonPrimitive?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }
            TransitEphemeris(
                text("name") ?: return@mapNotNull null,
                number("t0_bjd_tdb") ?: return@mapNotNull null,
                number("period_days") ?: return@mapNotNull null,
                number("duration_hours") ?: return@mapNotNull null,
                number("depth_r_mmag") ?: 0.0,
                number("v_mag"),
                sexagesimal(text("ra_j2000") ?: return@mapNotNull null) * 15.0,
                sexagesimal(text("dec_j2000") ?: return@mapNotNull null),
                text("priority") ?: "",
            )
        }
    }

    /** "hh:mm:ss.s" or "±dd:mm:ss" (or plain degrees) as a number of hours or degrees. */
    private fun sexagesimal(text: String): Double {
        val parts = text.trim().split(':', ' ').filter { it.isNotEmpty() }
        val sign = if (text.trim().startsWith("-")) -1.0 else 1.0
        return sign * parts.mapIndexed { i, p -> Math.abs(p.toDouble()) / Math.pow(60.0, i.toDouble()) }.sum()
    }

    /**
     * UTC epoch second of a barycentric (BJD_TDB) time for a star at [raDeg]/[decDeg]: less TT − UTC
     * (69.184 s) and the light time across the Earth's orbit toward the star.
     */
    fun utcEpochOf(bjd: Double, raDeg: Double, decDeg: Double): Long {
        val approx = ((bjd - 2440587.5) * 86400.0).roundToLong()
        val sun = Ephemeris.sun(approx)
        val rad = Math.PI / 180
        val toward = sun.distance * (cos(sun.decDeg * rad) * cos(decDeg * rad) * cos((sun.raDeg - raDeg) * rad) +
            sin(sun.decDeg * rad) * sin(decDeg * rad))
        return (approx - 69.184 + toward * 499.005).roundToLong()
    }

    /**
     * The transits of [planets] that overlap the night's dark window (the whole night without one), by mid
     * time; the part of each that is dark and at least [minAltitudeDeg] high makes its Observable text.
     */
    fun candidates(planets: List<TransitEphemeris>, night: Night, location: Location, minAltitudeDeg: Double, zone: ZoneId): List<TransitCandidate> {
        val window = night.darkRange ?: (night.startEpochSec..night.endEpochSec)
        val out = ArrayList<TransitCandidate>()
        for (p in planets) {
            val half = p.durationHours * 1800.0
            val startJd = (window.first - half - 600) / 86400.0 + 2440587.5
            val endJd = (window.last + half + 600) / 86400.0 + 2440587.5
            for (n in ceil((startJd - p.t0Bjd) / p.periodDays).toLong()..floor((endJd - p.t0Bjd) / p.periodDays).toLong()) {
                val mid = utcEpochOf(p.t0Bjd + n * p.periodDays, p.raDeg, p.decDeg)
                val ingress = (mid - half).roundToLong()
                val egress = (mid + half).roundToLong()
                if (egress < window.first || ingress > window.last) continue
                val samples = (ingress..egress step 60).map { it to Ephemeris.altitude(p.raDeg, p.decDeg, location, it) }
                val usable = samples.count { (t, alt) -> t in window && alt >= minAltitudeDeg }
                val fraction = usable.toDouble() / samples.size
                val observable = when {
                    usable == samples.size -> "Full"
                    usable == 0 -> "No"
                    else -> "Partial ${(fraction * 100).toInt()}%"
                }
                fun clock(t: Long) = timeFormat.format(Instant.ofEpochSecond(t).atZone(zone))
                out += TransitCandidate(
                    "${p.name}#$n", p.name, p.raDeg, p.decDeg, ingress, mid, egress, usable > 0,
                    clock(ingress), clock(mid), clock(egress), observable,
                    String.format(Locale.ROOT, "%.0f°", samples.maxOf { it.second }),
                    String.format(Locale.ROOT, "%.1f mmag", p.depthMmag),
                    p.hostV?.let { String.format(Locale.ROOT, "%.1f", it) } ?: "–",
                    p.priority,
                )
            }
        }
        return out.sortedBy { it.midSec }
    }
}
