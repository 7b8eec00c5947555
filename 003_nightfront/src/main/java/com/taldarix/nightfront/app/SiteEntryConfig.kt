package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/** The place of a site: name, coordinates (degrees, east positive), elevation and clock. */
@Serializable
data class LocationConfig(
    val displayName: String,
    val latitude: Double,
    val longitude: Double,
    val elevationM: Double? = null,
    val timezoneId: String? = null,
    val elevationSource: String? = null,
)

/** One site of the site file: its location, horizon, sky and the sequence run there. */
@Serializable
data class SiteEntryConfig(
    val location: LocationConfig? = null,
    val displayName: String? = null,
    val horizon: String? = null,
    val limitingMagnitude: Double? = null,
    val sequenceName: String? = null,
    val sequence: List<String>? = null,
    val siteExtras: Map<String, String>? = null,
)
