package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.Orbit
import com.taldarix.nightfront.forecast.ForecastConfig
import com.taldarix.nightfront.model.DarknessLimit
import com.taldarix.nightfront.model.FilterSpec
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.MoonAvoidance
import com.taldarix.nightfront.model.PanelStatus
import com.taldarix.nightfront.stacking.FilterPlan2
import com.taldarix.nightfront.stacking.Panel
import com.taldarix.nightfront.stacking.Template
import kotlinx.serialization.Serializable

/** A session config file: the site, the targets with their filter rows, and the planning settings. */
@Serializable
data class SessionConfig(
    val site: SiteConfig,
    val nightDate: String = "",
    val targets: List<TargetConfig> = emptyList(),
    val reservations: List<ReservationConfig>? = null,
    val filterDefinitions: List<FilterDefinition> = emptyList(),
    val exposureTemplates: List<ExposureTemplateConfig> = emptyList(),
    val exposureVariants: List<ExposureVariant> = emptyList(),
    val moonProfiles: Map<String, MoonAvoidance>? = null,
    val forecast: ForecastConfig? = null,
    val planNights: Int? = null,
    val unavailableFilters: List<String>? = null,
    val transitExposureFinder: String? = null,
    val flipDelayMinutes: Int? = null,
    val flipPauseMinutes: Int? = null,
    val minAltitude: Double = 30.0,
    val minMoonDistance: Double = 30.0,
    val optics: Optics? = null,
    val scheduleRules: List<String>? = null,
    val dispatchScoring: String? = null,
    val maxTargets: Int? = null,
    val slew: Int? = null,
    val timeZone: String? = null,
    val exportProfile: String? = null,
    val sequenceDefaults: Map<String, String>? = null,
    val sites: List<SiteEntryConfig>? = null,
    val filterPlans: List<FilterPlan2>? = null,
    val moonTables: List<Template>? = null,
)

/** The observing site: degrees, longitude east positive; [forecastSource] the weather source id. */
@Serializable
data class SiteConfig(
    val name: String = "Site",
    val latitude: Double,
    val longitude: Double,
    val elevationM: Double = 0.0,
    val timezone: String? = null,
    val darkness: DarknessLimit = DarknessLimit.ASTRONOMICAL,
    val forecastSource: String? = null,
)

/**
 * One target of the config; [name] is its identifier, [catalogQuery] the name sent to the resolver.
 * A mosaic has [panels]; [legacyMosaic] marks one laid out askew of its tiling by an older version.
 */
@Serializable
data class TargetConfig(
    val name: String,
    val label: String? = null,
    val commonName: String? = null,
    val movingTarget: MovingTargetConfig? = null,
    val horizons: String? = null,
    val jplKey: String? = null,
    val cached: String? = null,
    val enabled: Boolean = true,
    val status: PanelStatus = PanelStatus.ACTIVE,
    val completedAt: String? = null,
    val minAltitude: Double? = null,
    val catalog: String? = null,
    val catalogNumber: Int? = null,
    val objectType: String? = null,
    val magnitude: Double? = null,
    val angularSize: Double? = null,
    val catalogQuery: String = "",
    val ra: Double? = null,
    val dec: Double? = null,
    val exposureTemplate: String? = null,
    val filters: List<FilterConfig> = emptyList(),
    val priority: Int = 0,
    val note: String? = null,
    val group: String? = null,
    val project: String? = null,
    val availability: Availability? = null,
    val openStart: String? = null,
    val timeBound: String? = null,
    val visitStartedUtc: String? = null,
    val key: String? = null,
    val plan: String? = null,
    val active: Boolean = false,
    val mosaicName: String? = null,
    val panels: List<Panel>? = null,
    val legacyMosaic: Boolean = false,
    val legacyDismissed: Boolean = false,
)

/** A comet or asteroid: its designation and orbit. */
@Serializable
data class MovingTargetConfig(val body: String? = null, val orbit: Orbit? = null)

/** The nights (ISO dates, both ends included) on which a target may be shot; a missing end is open. */
@Serializable
data class Availability(val from: String? = null, val until: String? = null)

/** One filter row of a target: frames (or hours) at an exposure, what is done, and camera settings. */
@Serializable
data class FilterConfig(
    val filter: FilterType,
    val frameOverride: Int? = null,
    val hours: Double = 0.0,
    val frames: Int = 0,
    val exposureSeconds: Int = 300,
    val targetIntegration: Int? = null,
    val doneIntegration: Int? = null,
    val doneFrames: Int = 0,
    val gain: Int = 0,
    val offset: Int = 0,
    val ditherFrequency: Int = 1,
    val readoutMode: Int? = null,
    val moonProfile: String? = null,
)

@Serializable
data class TemplateFilterConfig(
    val filter: FilterType,
    val frameOverride: Int? = null,
    val frames: Int = 0,
    val exposureSeconds: Int = 300,
    val targetIntegration: Int? = null,
    val gain: Int = 0,
    val offset: Int = 0,
    val ditherFrequency: Int = 1,
    val readoutMode: Int? = null,
    val moonProfile: String? = null,
)

/** Filter rows shared by the targets that name the template. */
@Serializable
data class ExposureTemplateConfig(val name: String, val filters: List<TemplateFilterConfig> = emptyList())

@Serializable
data class FilterDefinition(val name: String, val spec: FilterSpec = FilterSpec(), val wheelSlot: Int? = null)

/** A named set of exposures that replaces the configured ones. */
@Serializable
data class ExposureVariant(val name: String, val filters: List<VariantExposure> = emptyList())

@Serializable
data class VariantExposure(val filter: FilterType, val exposureSeconds: Int)

@Serializable
data class Optics(val sensor: Sensor? = null)

/** The sensor's field of view in degrees. */
@Serializable
data class Sensor(val widthDegrees: Double, val heightDegrees: Double)
