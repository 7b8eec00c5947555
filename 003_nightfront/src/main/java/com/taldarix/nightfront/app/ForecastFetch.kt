package com.taldarix.nightfront.app

import com.taldarix.nightfront.forecast.ForecastSlot

/**
 * Raw weather data behind a forecast render. [fetchedAtEpochSec] is the weather-fetch instant, or null;
 * [staleCacheTag] is an optional tag for weather that came from a stale cache.
 */
public class ForecastFetch(
    public val slots: List<ForecastSlot>,
    public val sourceId: String,
    public val fetchedAtEpochSec: Long?,
    public val staleCacheTag: String?,
)
