package com.taldarix.nightfront.forecast

import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.model.Location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.double
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.LocalDate
import kotlin.math.roundToInt

/** Where a night's forecast comes from. */
fun interface ForecastProvider {
    /** Hourly slots covering the night of [date] and the following nights; throws on failure. */
    suspend fun fetch(location: Location, date: LocalDate): List<ForecastSlot>
}

/** The config's forecast section: the source id, whether it is off, whether fetches are cached. */
@Serializable
data class ForecastConfig(val source: String? = null, val disabled: Boolean = false, val cache: Boolean = true)

/** A resolved forecast: the provider, its id, whether it is off, and the cache key (null: no cache). */
class ForecastSetup(
    val provider: ForecastProvider,
    val source: String,
    val disabled: Boolean,
    val cacheKey: String?,
)

object ForecastSetups {
    /** The setting holding the weather service's address. */
    const val URL_SETTING = "forecast.url"
    const val DEFAULT_URL = "https://api.open-meteo.com/v1/forecast"
    private const val DEFAULT_SOURCE = "open-meteo"

    /** The config's forecast section wins over the site's source; "none" turns the forecast off. */
    fun resolve(siteSource: String?, configForecast: ForecastConfig?): ForecastSetup {
        val source = configForecast?.source ?: siteSource ?: DEFAULT_SOURCE
        val disabled = configForecast?.disabled == true || source == "none"
        val url = AppMessages.setting(URL_SETTING) ?: DEFAULT_URL
        return ForecastSetup(HttpForecast(url), source, disabled, if (configForecast?.cache == false) null else source)
    }
}

/** Fetches hourly cloud cover for eight days from [date] (open-meteo's query form, times in epoch seconds). */
class HttpForecast(private val baseUrl: String) : ForecastProvider {
    override suspend fun fetch(location: Location, date: LocalDate): List<ForecastSlot> = withContext(Dispatchers.IO) {
        val uri = URI.create(
            "$baseUrl?latitude=${location.latitude}&longitude=${location.longitude}&hourly=cloud_cover" +
                "&timeformat=unixtime&timezone=GMT&start_date=$date&end_date=${date.plusDays(7)}",
        )
        val response = try {
            client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).GET().build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw IOException("cannot reach the forecast service at $baseUrl (${e.message ?: e.javaClass.simpleName})", e)
        }
        check(response.statusCode() == 200) { "forecast service answered HTTP ${response.statusCode()}" }
        val hourly = Json.parseToJsonElement(response.body()).jsonObject["hourly"]?.jsonObject
            ?: error("forecast service gave no hourly data")
        val times = hourly.getValue("time").jsonArray.map { it.jsonPrimitive.long }
        val cover = hourly.getValue("cloud_cover").jsonArray.map { it.jsonPrimitive.double }
        times.zip(cover) { t, c -> ForecastSlot(t, t + 3600, c.roundToInt().coerceIn(0, 100)) }
    }

    private companion object {
        val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    }
}
