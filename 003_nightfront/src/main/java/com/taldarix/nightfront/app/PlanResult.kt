package com.taldarix.nightfront.app

import com.taldarix.nightfront.forecast.ForecastProvider
import com.taldarix.nightfront.model.DarknessLimit
import com.taldarix.nightfront.model.FilterInfo
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.NightPlan
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.SlewProfile
import com.taldarix.nightfront.model.TargetPlan
import com.taldarix.nightfront.model.TrackRow
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** What [planNight] returns: the plan with the settings and notes it was made with. */
data class PlanResult(
    val plan: NightPlan,
    val forecastProvider: ForecastProvider,
    val flipPauseMinutes: Int,
    val flipDelayMinutes: Int,
    val minAltitude: Double,
    val minMoonDistance: Double,
    val forecastSource: String,
    val filters: List<FilterInfo>,
    val nights: Int,
    val siteName: String,
    val site: ResolvedSite,
    val overfillTargets: List<TargetPlan>?,
    val overfillTrackRows: List<TrackRow>,
    val overfillTrackNotes: List<String>,
    val overfillNotes: List<String>,
    val notes: List<String>,
    val exportProfile: String,
    val sequenceDefaults: Map<String, String>,
    val slew: SlewProfile,
    val subtractedTonight: Set<String>,
)

/** The plans built from the targets, the identities the ledger matches against, the keys whose tonight frames were subtracted. */
data class TargetBuild(val plans: List<TargetPlan>, val identities: TargetIdentities, val subtractedTonight: Set<String>)

data class TargetSummary(
    val name: String,
    val displayName: String,
    val movingTarget: MovingTargetConfig?,
    val horizons: String?,
    val jplKey: String?,
    val cached: String?,
)

/** Which night to plan: the config's date, the site's current night, or a given date. */
sealed interface NightDateSource {
    data object FromConfig : NightDateSource
    data object SiteClock : NightDateSource
    data class Explicit(val date: LocalDate) : NightDateSource
}

object PlanClock {
    fun now(): Long = Instant.now().epochSecond
}

/** A site given in place of the config's (degrees, longitude east positive). */
data class SiteOverride(val latitude: Double, val longitude: Double, val name: String? = null)

/** The site a plan is made for. */
data class ResolvedSite(
    val name: String,
    val location: Location,
    val warnings: List<String>,
    val criteria: OptimizationCriteria,
    val observatory: SiteConfig,
    val zone: ZoneId?,
    val horizon: HorizonProfile,
)

fun resolveSite(config: SessionConfig, override: SiteOverride?, horizon: HorizonProfile?): ResolvedSite {
    val site = config.site
    val warnings = ArrayList<String>()
    val zone = site.timezone?.let { id ->
        runCatching { ZoneId.of(id) }.getOrElse { warnings.add("Unknown site timezone '$id'; the zone is taken from the longitude."); null }
    }
    val latitude = override?.latitude ?: site.latitude
    val longitude = override?.longitude ?: site.longitude
    require(latitude in -90.0..90.0 && longitude in -180.0..180.0) { "Site coordinates $latitude, $longitude are out of range." }
    val location = Location(latitude, longitude, site.elevationM, if (override == null) zone?.id else null)
    return ResolvedSite(
        override?.name ?: site.name, location, warnings, OptimizationCriteria(site.darkness), site, zone,
        horizon ?: HorizonProfile(),
    )
}

/** The explicit integration when set, else frames × exposure. */
fun integrationSeconds(integration: Int?, frames: Int, exposureSeconds: Int): Int =
    integration ?: (frames * exposureSeconds)

/** Whether [date] lies within the target's availability (always, when none is set). */
fun isAvailableOn(availability: Availability?, date: LocalDate, location: Location, darkness: DarknessLimit): Boolean {
    if (availability == null) return true
    val from = availability.from?.let(LocalDate::parse)
    val until = availability.until?.let(LocalDate::parse)
    return (from == null || !date.isBefore(from)) && (until == null || !date.isAfter(until))
}

/** The sequencer's settings: the zone its times are written in. */
class SequencerSettings(val timeZone: ZoneId?)

fun sequencerSettings(config: SessionConfig): SequencerSettings =
    SequencerSettings(config.timeZone?.let { runCatching { ZoneId.of(it) }.getOrNull() })

fun exportProfile(config: SessionConfig): String = config.exportProfile ?: "default"

fun sequenceDefaults(config: SessionConfig): Map<String, String> = config.sequenceDefaults.orEmpty()
