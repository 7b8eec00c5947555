package com.taldarix.nightfront.forecast

import com.taldarix.nightfront.model.Location
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/** A cached forecast and the time it was fetched (epoch seconds). */
@Serializable
data class CachedForecast(val fetchedAt: Long, val slots: List<ForecastSlot>)

/** What the cache inspection found: a warning when the plan rests on stale or partial slots. */
class CacheReport(val warning: String?)

/** Reads the forecast cache, `~/.config/nightfront/forecast-cache/`, one file per source and place. */
object ForecastCacheStore {
    internal fun file(latitude: Double, longitude: Double, cacheKey: String): Path =
        Path.of(System.getProperty("user.home"), ".config", "nightfront", "forecast-cache")
            .resolve("%s_%.2f_%.2f.json".format(cacheKey.replace(Regex("[^A-Za-z0-9.-]"), "_"), latitude, longitude))

    fun load(latitude: Double, longitude: Double, cacheKey: String): CachedForecast? {
        val file = file(latitude, longitude, cacheKey)
        if (!Files.isRegularFile(file)) return null
        return runCatching { Json.decodeFromString(CachedForecast.serializer(), Files.readString(file)) }.getOrNull()
    }
}

object ForecastCache {
    /** Saves freshly fetched slots; returns the fetch time recorded. */
    fun store(location: Location, cacheKey: String, slots: List<ForecastSlot>, nowEpochSec: Long): Long? {
        val file = ForecastCacheStore.file(location.latitude, location.longitude, cacheKey)
        Files.createDirectories(file.parent)
        Files.writeString(file, Json.encodeToString(CachedForecast.serializer(), CachedForecast(nowEpochSec, slots)))
        return nowEpochSec
    }

    /** Warns when the plan for [configPath] rests on stale cached slots or when the slots miss a night window. */
    fun inspect(
        configPath: Path,
        forecastSource: String,
        staleCacheKey: String?,
        setupSource: String,
        location: Location,
        fetchedAt: Long?,
        slots: List<ForecastSlot>,
        nightWindows: List<LongRange>,
    ): CacheReport? {
        if (staleCacheKey != null) {
            val time = fetchedAt?.let { Instant.ofEpochSecond(it).toString() } ?: "an unknown time"
            return CacheReport(
                "The plan for ${configPath.fileName} rests on a cached $setupSource forecast from $time " +
                    "(${"%.2f".format(location.latitude)}, ${"%.2f".format(location.longitude)}), not a fresh one.",
            )
        }
        if (slots.isEmpty()) return null
        val start = slots.minOf { it.startEpochSec }
        val end = slots.maxOf { it.endEpochSec }
        val missed = nightWindows.count { it.first < start || it.last > end }
        return if (missed == 0) CacheReport(null) else CacheReport(
            "The $forecastSource forecast misses $missed of ${nightWindows.size} night window(s); those hours are planned without weather.",
        )
    }
}
