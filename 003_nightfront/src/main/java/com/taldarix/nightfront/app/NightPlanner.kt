/*
 * Builds one or more nights' imaging plans from a JSON session config, and holds the helpers that
 * do the per-filter frame and second arithmetic, the forecast fallback and the dark-window
 * selection. planNight decodes the config, then resolves the site, the night date, the
 * collected-frames ledger and the forecast. It turns each active target into per-filter demand in
 * buildTargetPlans and hands the assembled NightPlan to PlanEngine.outcome. That plan can be
 * rebuilt: a second time without tonight's ledger frames, a third time without any ledger, and
 * once more for the optional overfill pass. A rebuild replaces the first result only when it
 * produces targets. Warnings go to the shared logger and to PlanTrace records, and a few go
 * straight to stderr or stdout.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.Framing
import com.taldarix.nightfront.astro.NightClock
import com.taldarix.nightfront.astro.darkWindowsFrom
import com.taldarix.nightfront.astro.darkWindowsInForecast
import com.taldarix.nightfront.catalog.TargetResolver
import com.taldarix.nightfront.checks.FlipWindow
import com.taldarix.nightfront.checks.PlanAudit
import com.taldarix.nightfront.export.TransitExposureFinders
import com.taldarix.nightfront.forecast.ForecastCache
import com.taldarix.nightfront.forecast.ForecastCacheStore
import com.taldarix.nightfront.forecast.ForecastSetup
import com.taldarix.nightfront.forecast.ForecastSetups
import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.forecast.ForecastUnavailableException
import com.taldarix.nightfront.model.CatalogTarget
import com.taldarix.nightfront.model.DarknessLimit
import com.taldarix.nightfront.model.FilterInfo
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterSpec
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.MoonAvoidance
import com.taldarix.nightfront.model.NightPlan
import com.taldarix.nightfront.model.NoForecastMarker
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.PanelStatus
import com.taldarix.nightfront.model.ReservedBlock
import com.taldarix.nightfront.model.SlewProfile
import com.taldarix.nightfront.model.TargetPlan
import kotlinx.serialization.json.Json
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlin.math.min

/**
 * Lenient decoding that ignores unknown keys, so a config carrying fields this code does not read
 * still decodes.
 */
private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * Top-level and public, so every function here logs under the one logger name.
 */
val logger: Logger = LogManager.getLogger("NightFront")

/**
 * The label falls back from label, to moving body, to common name, to a fixed text, so a config
 * with none of these still gets a readable label.
 */
fun createTarget(config: TargetConfig): TargetSummary =
    TargetSummary(
        config.name,
        config.label ?: config.movingTarget?.body ?: config.commonName ?: "An unnamed target",
        config.movingTarget,
        config.horizons,
        config.jplKey,
        config.cached,
    )

/**
 * nightsOverride and siteOverride take precedence over the config. allowStaleForecast lets a
 * failed fetch fall back to a cached forecast up to 48 hours old. overfill adds a second plan
 * built with no ledger and no done frames.
 */
suspend fun planNight(
    configFile: File,
    resolver: TargetResolver,
    nightDateSource: NightDateSource = NightDateSource.FromConfig,
    allowStaleForecast: Boolean = false,
    ledger: CollectedLedger = CollectedLedger(),
    nightsOverride: Int? = null,
    horizonProfile: HorizonProfile? = null,
    exposureVariant: String? = null,
    overfill: Boolean = false,
    siteOverride: SiteOverride? = null,
): PlanResult {
    // The whole config is decoded up front; malformed JSON throws here, before any site or
    // forecast work starts.
    val config = json.decodeFromString(SessionConfig.serializer(), configFile.readText())
    // The site merges the config with the optional override and horizon profile; its warnings are
    // logged but never stop planning.
    val site = resolveSite(config, siteOverride, horizonProfile)
    for (warning in site.warnings) logger.warn(warning)
    val location = site.location
    // FromConfig parses an ISO date string and throws on a bad one. SiteClock rolls forward once
    // tonight's darkness has ended. Explicit is refused when it is more than one day from the
    // site's current night.
    val nightDate = when (nightDateSource) {
        is NightDateSource.FromConfig -> LocalDate.parse(config.nightDate)
        is NightDateSource.SiteClock -> observingNightDate(location, darknessOf(config))
        is NightDateSource.Explicit -> nightDateSource.date.also { checkNightDate(it, location) }
    }
    // Named moon profiles are layered over defaults built from the config and site; build problems
    // are logged, not thrown.
    val moonProfiles = MoonProfiles.build(config.moonProfiles, MoonProfiles.defaults(config, site)) { logger.warn(it) }
    // associate keeps the last definition when two share a name, so duplicate filter or template
    // names resolve to the later entry.
    val filterSpecs = config.filterDefinitions.associate { it.name to it.spec }
    val templates = config.exposureTemplates.associate { it.name to it }
    // The ledger is narrowed to entries for this config file by its canonical path, then split
    // into frames from earlier nights and frames from this night.
    val fileLedger = ledgerForConfig(normalizeLedger(ledger), configFile.canonicalPath)
    val priorLedger = ledgerBefore(fileLedger, nightDate)
    val tonightLedger = ledgerTonight(fileLedger, nightDate)
    val ledgerScope = PlanTrace.ledgerScope(ledger, fileLedger)
    PlanTrace.record(PlanTrace.ledgerLine(fileLedger.source, nightDate, tonightLedger.entries.size, ledgerScope))
    // Tonight's ledger frames are subtracted only for targets that isTargetUnavailable flags,
    // which means fixed targets whose availability excludes this date. Every other target leaves
    // tonight's progress to NINA's progress file.
    val subtractTonight = { target: TargetConfig -> isTargetUnavailable(nightDate, location, config, target) }
    val variantExposures = exposureVariantOverrides(config, exposureVariant)
    // One context (config, location, night sampling) is shared by every build and assemble pass
    // below, so all passes see the same motion tracks and problem checks.
    val context = PlanContext(config, location, PlanEngine.nightSampling(nightDate, location, darknessOf(config)))
    val hostWarnings = ArrayList<String>()

    // First pass: earlier nights' frames always count, and tonight's count only where
    // subtractTonight allows.
    val firstBuild = buildTargetPlans(
        config, resolver, moonProfiles, filterSpecs, templates, priorLedger, variantExposures, context,
        tonightLedger = tonightLedger,
        subtractTonight = subtractTonight,
    )
    // A var, because either fallback pass below resets it to empty when it replaces the outcome.
    var subtractedTonight = firstBuild.subtractedTonight
    // Prior and tonight entries are merged here only for the two name diagnostics; the plans
    // themselves were built from the split ledgers.
    val countedLedger = priorLedger.copy(entries = priorLedger.entries + tonightLedger.entries)
    // These are ledger names that match no target identity at all, so their frames reduce nobody's
    // demand.
    for (name in unmatchedLedgerNames(countedLedger, firstBuild.identities)) {
        logger.warn(
            "Collected-frames ledger has entries for '" + name +
                "', which matches no target in this config \u2014 those frames will not reduce any target's demand, so they may be re-shot. The usual cause is a target renamed in NightFront after the plugin recorded it.",
        )
    }
    // These are ledger names that belong to a config target that is not being planned, so the
    // frames stay attached to that target.
    for (name in unplannedLedgerNames(countedLedger, firstBuild.identities)) {
        logger.warn(
            "Collected-frames ledger has entries for '" + name +
                "', whose target is in this config but is not being planned tonight (disabled, Planned, or already complete). Those frames stay with that target and reduce no other target's demand, which is correct \u2014 but if you meant them to count toward something you are shooting now, re-enable that target rather than creating a new one with the same name.",
        )
    }
    val siteName = site.name
    val criteria = site.criteria
    // The observatory's forecast source and the config's forecast block together decide the
    // provider, the cache key and whether forecasting is disabled.
    val forecastSetup = ForecastSetups.resolve(site.observatory.forecastSource, config.forecast)
    val provider = forecastSetup.provider
    // This throws ForecastUnavailableException when the live fetch fails and no usable cached
    // forecast exists (or stale data is not allowed), which ends planning.
    val forecast = fetchForecast(forecastSetup, location, nightDate, allowStaleForecast)
    val slots = forecast.slots
    val forecastSource = forecast.sourceId
    // An override is used as given. A config value is clamped to 1..7 with a warning, so
    // planNights=10 plans 7 nights. With neither set, one night is planned.
    val nights = nightsOverride ?: config.planNights?.let { requested ->
        val clamped = requested.coerceIn(1, 7)
        if (clamped != requested) {
            logger.warn("Config planNights=$requested is outside 1..7; planning $clamped night(s).")
        }
        clamped
    } ?: 1
    // The first window is always tonight's darkness. Later windows come from the forecast, or from
    // the calendar when forecasting is disabled.
    val nightWindows = planningWindows(nights, nightDate, location, criteria.darkness, slots, forecastSetup.disabled)
    // planningWindows always returns at least the first window, so the MIN_VALUE fallback only
    // guards an empty list.
    val firstNightStart = nightWindows.firstOrNull()?.first ?: Long.MIN_VALUE
    // Reservations are evaluated against the first night's dark-window start to decide which
    // target names are held tonight.
    val reservedNames = ReservationHolds.heldNames(config.targets, config.reservations, firstNightStart)
    // Only targets that would otherwise be planned are checked here. Their problems are logged now
    // and passed on to the plan notes at the end.
    val targetWarnings = config.targets
        .filter { it.enabled && it.status == PanelStatus.ACTIVE && it.completedAt == null && it.name !in reservedNames }
        .mapNotNull { context.problemWith(it) }
        .onEach { logger.warn(it) }
    // The marker is set only when forecasting is disabled; it tells the assembled plan there is no
    // weather data.
    val noForecast = if (forecastSetup.disabled) NoForecastMarker() else null
    // The inspection compares the fetched or stale slots with the planned windows. Its warning is
    // shown both in the log and on stderr.
    val cacheReport = ForecastCache.inspect(
        configFile.toPath(), forecastSource, forecast.staleCacheTag, forecastSetup.source, location,
        forecast.fetchedAtEpochSec, slots, nightWindows,
    )
    cacheReport?.warning?.let { warning ->
        logger.warn(warning)
        System.err.println("WARN: $warning")
    }
    PlanTrace.record(PlanTrace.forecastLine(cacheReport, configFile.name, forecastSource))

    // Reservation hosts: resolve each named host once; an unplannable or unresolvable host walls nothing.
    val hostWalls = LinkedHashMap<String, HostWall>()
    // Each host name is handled once even when several reservations share it. A host name that
    // matches no target is dropped without a wall or a warning.
    val hostNames = (config.reservations ?: emptyList()).mapNotNull { it.hostTarget }.distinct()
    val hostPlans = hostNames.mapNotNull { hostName ->
        val host = config.targets.firstOrNull { it.name == hostName } ?: return@mapNotNull null
        // A host with a problem gets a wall entry carrying the problem text and label, and no
        // plan. It is warned about only when the host is not itself reserved.
        val problem = context.problemWith(host)
        if (problem != null) {
            hostWalls[hostName] = HostWall(problem.removeSuffix("."), host.label)
            if (!reservedNames.contains(hostName)) {
                logger.warn("Reservation host: $problem Its reservation is reported and walls nothing.")
                hostWarnings.add(problem)
            }
            return@mapNotNull null
        }
        // runCatching also catches coroutine cancellation, so it is rethrown explicitly; any other
        // resolve failure only logs and leaves the host without a plan.
        runCatching { resolveTarget(host, resolver, context) }.fold(
            onSuccess = { entry ->
                hostName to reservationHostPlan(entry, displayName(host, entry), host.minAltitude, host.name)
            },
            onFailure = { error ->
                if (error is CancellationException) throw error
                logger.warn(
                    "Reservation host '" + (host.label ?: hostName) + "' could not be resolved (" + error.message +
                        "); its reservation is reported and walls nothing.",
                )
                null
            },
        )
    }.toMap()
    // Host plans and walls are looked up by name through function references. The sequencer time
    // zone is computed only when reservations exist.
    val reservationBlocks = buildReservationBlocks(
        config.reservations,
        hostPlans::get,
        hostWalls::get,
        TargetLookup.byName(config.targets),
        if (config.reservations.isNullOrEmpty()) null else sequencerSettings(config).timeZone,
        ReservationPolicy.of(config, site.zone),
    ) { logger.warn(it) }
    // The config's unavailable-filter names are checked against the defined filter names; unknown
    // ones are warned about and ignored.
    val unavailableFilters = knownUnavailableFilters(
        config.unavailableFilters,
        config.filterDefinitions.map { it.name },
    ) { logger.warn(it) }
    // These framing and motion values are passed unchanged to every PlanEngine.outcome call, so
    // all passes are scored the same way.
    val shortSide = fovShortSide(config)
    val footprint = footprintOf(config)
    val tracks = context.motion.tracks
    val fastMovers = context.motion.fastMovers
    // The first outcome uses the first build's plans.
    var outcome = PlanEngine.outcome(
        assemblePlan(
            nightDate, config, context, hostPlans, location, criteria, slots, nightWindows, reservationBlocks,
            noForecast, unavailableFilters, firstBuild.plans,
        ),
        shortSide, context.motion.limits, tracks, footprint, fastMovers,
    )

    // Nothing left to plan with tonight's frames subtracted: plan again without them.
    if (outcome.plan.targets.isEmpty() && subtractedTonight.isNotEmpty()) {
        // plansFor passes no tonight ledger, so this rebuild subtracts only earlier nights'
        // frames.
        val plans = plansFor(config, resolver, moonProfiles, filterSpecs, templates, priorLedger, variantExposures, context)
        val withoutTonight = PlanEngine.outcome(
            assemblePlan(
                nightDate, config, context, hostPlans, location, criteria, slots, nightWindows, reservationBlocks,
                noForecast, unavailableFilters, plans,
            ),
            shortSide, context.motion.limits, tracks, footprint, fastMovers,
        )
        // The rebuilt outcome replaces the first one only if it has targets; otherwise the empty
        // first outcome and its subtracted set stay.
        if (withoutTonight.plan.targets.isNotEmpty()) {
            logger.warn("Every target came out fully complete once tonight's collected frames were applied \u2014 planning with previous nights' frames only, tonight's progress then read from NINA's progress file.")
            PlanTrace.record("Tonight's frames: every target came out complete with them subtracted, so they were NOT subtracted after all \u2014 planned with previous nights' frames, tonight's read from NINA's progress.")
            outcome = withoutTonight
            subtractedTonight = emptySet()
        }
    }

    // Still nothing to plan while the ledger has entries: plan again without the ledger.
    if (outcome.plan.targets.isEmpty() && priorLedger.entries.isNotEmpty()) {
        // The ledger is swapped for an empty one, so this rebuild counts only the done frames
        // recorded in the config itself.
        val plans = plansFor(config, resolver, moonProfiles, filterSpecs, templates, CollectedLedger(), variantExposures, context)
        val withoutLedger = PlanEngine.outcome(
            assemblePlan(
                nightDate, config, context, hostPlans, location, criteria, slots, nightWindows, reservationBlocks,
                noForecast, unavailableFilters, plans,
            ),
            shortSide, context.motion.limits, tracks, footprint, fastMovers,
        )
        // As with the first fallback, the first outcome is replaced only when the ledger-free plan
        // has something to shoot.
        if (withoutLedger.plan.targets.isNotEmpty()) {
            logger.warn(
                "Every target came out fully complete (or was left out as a fast mover) once the collected-frames ledger was applied, but " +
                    withoutLedger.plan.targets.size +
                    " target(s) still have demand without it. Planning WITHOUT the ledger rather than reporting nothing to plan \u2014 the ledger's counts look wrong, and reporting nothing to plan would clear tonight's imaging.",
            )
            PlanTrace.record(
                "Collected frames: every target came out complete with the ledger applied, so it was NOT applied \u2014 planned without it (" +
                    withoutLedger.plan.targets.size + " target(s) still have demand).",
            )
            outcome = withoutLedger
            subtractedTonight = emptySet()
        }
    }

    // Reservation warnings come from whichever outcome won above.
    for (warning in outcome.reservationWarnings(reservedNames)) logger.warn(warning)
    val notes = PlanEngine.notes(targetWarnings, hostWarnings, outcome, reservedNames)
    val plan = outcome.plan
    // Only advisories that are active and not suppressed are logged; the !! makes a null message
    // on such an advisory throw.
    for (advisory in plan.guidance.advisories) {
        if (advisory.active && !advisory.suppressed) {
            logger.warn(advisory.message!!)
        }
    }
    for (warning in PlanAudit.warnings(plan)) logger.warn(warning)

    // This lists the comets and asteroids that pass every planning filter but are not already in
    // overfillExcluded; the overfill build drops all moving targets, so each listed one gets a
    // note.
    val overfillNotes = if (!overfill) {
        emptyList()
    } else {
        config.targets
            .filter { it.enabled && it.status == PanelStatus.ACTIVE && it.completedAt == null && it.movingTarget != null }
            .filter { it.name !in reservedNames }
            .filter { context.problemWith(it) == null }
            .filter { it.name !in outcome.overfillExcluded }
            .map {
                // A local placeholder entry supplies the display name, so no resolver call is
                // needed for a target that is left out anyway.
                displayName(it, movingCatalogEntry(it)) +
                    " is left out of the overfill: comets and asteroids are never refilled past Requested."
            }
    }
    // The overfill build uses an empty ledger and overfillPass=true, so filterPlan ignores done
    // frames and moving targets are skipped. Template rows get their full template seconds because
    // nothing is collected.
    val overfillOutcome = if (!overfill) {
        null
    } else {
        PlanEngine.outcome(
            assemblePlan(
                nightDate, config, context, hostPlans, location, criteria, slots, nightWindows, reservationBlocks,
                noForecast, unavailableFilters,
                buildTargetPlans(
                    config, resolver, moonProfiles, filterSpecs, templates, CollectedLedger(), variantExposures, context,
                    overfillPass = true,
                ).plans,
            ),
            shortSide, context.motion.limits, tracks, footprint, fastMovers,
        )
    }

    // An unknown finder name is only warned about; the message says transits then use Pick transit
    // exposure.
    config.transitExposureFinder?.takeIf { it !in TransitExposureFinders.names() }?.let { finder ->
        logger.warn(
            "Unrecognized transitExposureFinder '" + finder +
                "' \u2014 transits use Pick transit exposure. Known: " +
                TransitExposureFinders.names().joinToString() + ".",
        )
    }

    // The resolved pair fills the PlanResult with its second element before its first.
    val flip = FlipWindow.resolve(config.flipDelayMinutes, config.flipPauseMinutes)
    // Without overfill, the overfill targets field is null and its rows, notes and lines are empty
    // lists; the overfill notes are appended after the overfill lines.
    return PlanResult(
        plan,
        provider,
        flip.second,
        flip.first,
        config.minAltitude,
        config.minMoonDistance,
        forecastSource,
        config.filterDefinitions.map { FilterInfo(it.name, it.spec, it.wheelSlot) },
        nights,
        siteName,
        site,
        overfillOutcome?.plan?.targets,
        overfillOutcome?.plan?.trackRows ?: emptyList(),
        overfillOutcome?.plan?.trackNotes ?: emptyList(),
        (overfillOutcome?.overfillLines(outcome, reservedNames) ?: emptyList()) + overfillNotes,
        notes,
        exportProfile(config),
        sequenceDefaults(config),
        SlewProfile.from(config.slew),
        subtractedTonight,
    )
}

/**
 * The smaller sensor dimension in degrees; null when the config has no optics or sensor.
 */
fun fovShortSide(config: SessionConfig): Double? =
    config.optics?.sensor?.let { min(it.widthDegrees, it.heightDegrees) }

fun footprintOf(config: SessionConfig): Framing.Footprint? =
    config.optics?.sensor?.let { Framing.Footprint.from(it) }

/**
 * Duplicates are removed, and names missing from the filter definitions are warned about and
 * dropped. Input ["Ha", "Ha", "Xx"] with filters [Ha, OIII] returns {Ha} and warns once about Xx.
 */
fun knownUnavailableFilters(
    unavailable: List<String>?,
    filterNames: Collection<String>,
    onWarning: (String) -> Unit = {},
): Set<String> {
    if (unavailable.isNullOrEmpty()) return emptySet()
    val (known, unknown) = unavailable.distinct().partition { filterNames.contains(it) }
    for (name in unknown) {
        onWarning("unavailableFilters names \"$name\", which is not one of this imaging system's filters; it is ignored.")
    }
    return known.toSet()
}

private fun darknessOf(config: SessionConfig): DarknessLimit = config.site.darkness

/** The first night's dark window followed by up to [nights] - 1 later ones. */
fun planningWindows(
    nights: Int,
    date: LocalDate,
    location: Location,
    darkness: DarknessLimit,
    slots: List<ForecastSlot>,
    noForecast: Boolean,
): List<LongRange> {
    // Tonight's window is always the first entry, whatever the forecast covers.
    val first = NightClock.darkWindow(date, location, darkness)
    // A request of zero or fewer nights also returns tonight's window alone.
    if (nights <= 1) return listOf(first)
    // Without a forecast, windows are computed from the calendar starting tomorrow. With one, they
    // are taken from the forecast slots, starting at the night date.
    val candidates = if (noForecast) {
        darkWindowsFrom(date.plusDays(1), nights - 1, location, darkness)
    } else {
        darkWindowsInForecast(slots, location, darkness, date)
    }
    // Only windows that start after tonight's window ends are kept, earliest first, at most nights
    // - 1. With nights=3 and one later forecast window, two windows are returned and "supports 2"
    // is logged.
    val later = candidates.filter { it.first > first.last }.sortedBy { it.first }.take(nights - 1)
    if (later.size < nights - 1) {
        logger.info(
            if (noForecast) "Requested $nights nights; ${later.size + 1} have usable darkness."
            else "Requested $nights nights; the forecast horizon supports ${later.size + 1}.",
        )
    }
    return listOf(first) + later
}

/** The observing night at the site: once tonight's dark window has ended, the next one. */
fun observingNightDate(
    location: Location,
    darkness: DarknessLimit,
    nowEpochSeconds: Long = PlanClock.now(),
): LocalDate {
    // The site's night date for the current instant; if that night's dark window has already
    // ended, the next date is returned.
    val date = NightClock.nightDateAt(nowEpochSeconds, location)
    // The last value of the window is compared inclusively, so a clock exactly at the window's end
    // already counts as the next night.
    return if (NightClock.darkWindow(date, location, darkness).last <= nowEpochSeconds) date.plusDays(1) else date
}

fun checkNightDate(nightDate: LocalDate, location: Location, nowEpochSeconds: Long = PlanClock.now()) {
    val siteNight = NightClock.nightDateAt(nowEpochSeconds, location)
    // A signed day count from the site's current night to the requested date; one day earlier, the
    // same night and one day later pass.
    val days = ChronoUnit.DAYS.between(siteNight, nightDate)
    // A date two days from the site's night gives days=2, and require throws
    // IllegalArgumentException with this message.
    require(days in -1L..1L) {
        "--night-date=$nightDate is $days days from the observing night at this site ($siteNight). " +
            "Refusing to plan a night that far off; omit the flag to use the site clock, or correct the date."
    }
}

/** Fetches the forecast; when allowed, falls back to a cached forecast no older than 48 hours. */
suspend fun fetchForecast(
    setup: ForecastSetup,
    location: Location,
    date: LocalDate,
    allowStale: Boolean,
    nowEpochSeconds: Long = Instant.now().epochSecond,
): ForecastFetch {
    // A disabled forecast returns empty slots with no fetch time and no stale tag, and the
    // provider is never called.
    if (setup.disabled) return ForecastFetch(emptyList(), setup.source, null, null)
    // Without a cache key there is no fallback: the fetch runs unguarded and any failure
    // propagates to the caller.
    val cacheKey = setup.cacheKey
        ?: return ForecastFetch(setup.provider.fetch(location, date), setup.source, nowEpochSeconds, null)
    // The try is used as an expression. On success it returns at once with the slots stored in the
    // cache, and the store call's result fills the fetch-time field; on failure the exception
    // becomes the value.
    val failure: Exception = try {
        val slots = setup.provider.fetch(location, date)
        return ForecastFetch(slots, setup.source, ForecastCache.store(location, cacheKey, slots, nowEpochSeconds), null)
    } catch (e: Exception) {
        e
    }
    // Cancellation is rethrown before the stale check, so a cancelled fetch never falls back to
    // the cache.
    if (failure is CancellationException) throw failure
    if (!allowStale) throw failure
    // The cache is keyed by the site's latitude, longitude and the setup's cache key.
    val cached = ForecastCacheStore.load(location.latitude, location.longitude, cacheKey)
    // The age is measured against Instant.now(); a negative age means the cached fetch time lies
    // in the future.
    val ageSeconds = cached?.let { Instant.now().epochSecond - it.fetchedAt }
    // The window is 0 to 172800 seconds (48 hours). A cache fetched 30 hours ago is used and
    // reported as "30.0h old"; an empty cache or a future-dated one is not.
    if (cached != null && cached.slots.isNotEmpty() && ageSeconds != null && ageSeconds in 0L..172800L) {
        System.err.println(
            "WARN: forecast fetch failed (" + failure.message + "); falling back to a STALE cached forecast from " +
                Instant.ofEpochSecond(cached.fetchedAt) + " (" + "%.1f".format(ageSeconds / 3600.0) +
                "h old). Beyond the live-conditions window this plan rests on an out-of-date forecast.",
        )
        // The source id is marked "stale-cache" and the cache key is returned as the stale tag,
        // which ForecastCache.inspect later receives.
        return ForecastFetch(cached.slots, "stale-cache", cached.fetchedAt, cacheKey)
    }
    // The reason picks the case that failed: a 50-hour-old cache reads "50h old, beyond the 48h
    // limit", a negative age reads future-dated, and a missing or empty cache reads unavailable.
    val reason = if (cached != null && cached.slots.isNotEmpty()) {
        if (ageSeconds != null && ageSeconds >= 0L) {
            "the cached forecast is " + "%.0f".format(ageSeconds / 3600.0) +
                "h old, beyond the 48h limit for planning against stale data"
        } else {
            "the cached forecast is future-dated (clock change?)"
        }
    } else {
        "no cached forecast is available"
    }
    // The original fetch failure is kept as the cause.
    throw ForecastUnavailableException("Forecast fetch failed and $reason: ${failure.message}", failure)
}

/**
 * This uses the build defaults: no tonight ledger and a subtract predicate that is always false,
 * so tonight's frames never count here.
 */
private suspend fun plansFor(
    config: SessionConfig,
    resolver: TargetResolver,
    moonProfiles: Map<String, MoonAvoidance>,
    filterSpecs: Map<String, FilterSpec>,
    templates: Map<String, ExposureTemplateConfig>,
    ledger: CollectedLedger,
    variantExposures: Map<FilterType, Int>,
    context: PlanContext,
): List<TargetPlan> =
    buildTargetPlans(config, resolver, moonProfiles, filterSpecs, templates, ledger, variantExposures, context).plans

/**
 * A moving target needs an orbit from the context, or it fails with the target's label or body. A
 * fixed target with its own coordinates skips the resolver. Any other target is looked up by
 * catalog query, and a null result fails.
 */
private suspend fun resolveTarget(target: TargetConfig, resolver: TargetResolver, context: PlanContext): CatalogTarget {
    if (target.movingTarget != null) {
        val orbit = context.orbitOf(target)
            ?: error("'${target.label ?: target.movingTarget.body}' has no usable orbit")
        return PlanEngine.movingEntry(
            target.label, target.catalog, target.catalogNumber, target.objectType, target.magnitude,
            target.angularSize, target.movingTarget, orbit, context.sampling,
        )
    }
    // An entry built from config coordinates returns early, so the resolver is never asked about
    // it.
    fixedEntry(target)?.let { return it }
    val query = target.catalogQuery
    return resolver.resolve(query) ?: error("SIMBAD could not resolve target: '$query'")
}

/** A catalog entry built from the target's own coordinates, or null when it must be looked up. */
fun fixedEntry(target: TargetConfig): CatalogTarget? =
    if (target.movingTarget == null && target.ra != null && target.dec != null) {
        // The defaults are catalog "SIMBAD" and number 0. The name comes from the label, else the
        // catalog query, else the config name when the query is blank.
        CatalogTarget(
            target.catalog ?: "SIMBAD",
            target.catalogNumber ?: 0,
            target.label ?: target.catalogQuery.ifBlank { target.name },
            target.ra,
            target.dec,
            target.objectType ?: "",
            target.magnitude,
            target.angularSize,
            target.commonName,
        )
    } else {
        null
    }

/**
 * The label wins over the catalog common name, which wins over the catalog name; identities and
 * log lines all use this name.
 */
fun displayName(target: TargetConfig, entry: CatalogTarget): String =
    target.label ?: entry.commonName ?: entry.name

private suspend fun buildTargetPlans(
    config: SessionConfig,
    resolver: TargetResolver,
    moonProfiles: Map<String, MoonAvoidance>,
    filterSpecs: Map<String, FilterSpec>,
    templates: Map<String, ExposureTemplateConfig>,
    ledger: CollectedLedger,
    variantExposures: Map<FilterType, Int>,
    context: PlanContext,
    overfillPass: Boolean = false,
    tonightLedger: CollectedLedger = CollectedLedger(),
    subtractTonight: (TargetConfig) -> Boolean = { false },
): TargetBuild {
    // The predicate tells which targets are held by reservations; held targets are not planned as
    // ordinary targets.
    val isHeld = ReservationHolds.holdPredicate(config.targets, config.reservations)
    // Resolution runs one target at a time inside map, and a single failure here is not caught, so
    // it aborts the whole build.
    val resolved = config.targets
        .filter { it.enabled && it.status == PanelStatus.ACTIVE && it.completedAt == null }
        .filter { !isHeld(it) }
        .filter { context.problemWith(it) == null }
        .filter { !(overfillPass && it.movingTarget != null) }
        .map { it to resolveTarget(it, resolver, context) }
    // Planned targets are identified by their normalized display name and flagged true. Every
    // other config target (matched by reference, ===) is identified by its normalized label, or an
    // empty string, and flagged false.
    val identities = TargetIdentities.of(
        resolved.map { (target, entry) ->
            TargetIdentity(normalizeName(displayName(target, entry)), target.name, true)
        } + config.targets
            .filterNot { target -> resolved.any { it.first === target } }
            .map { TargetIdentity(normalizeName(it.label ?: ""), it.name, false) },
    )
    // Insertion order is kept, so the subtracted keys come out in planning order.
    val subtracted = LinkedHashSet<String>()
    // Each planned target becomes one TargetPlan; afterwards, targets whose filters have no
    // remaining seconds left are dropped.
    val plans = resolved.map { (target, entry) ->
        val name = displayName(target, entry)
        val identity = TargetIdentity(normalizeName(name), target.name)
        val includeTonight = subtractTonight(target)
        // Both the prior and the tonight lookups go through this closure, so allocateCollected
        // sees the combined count for each filter name.
        val collectedFor = { filter: String ->
            collectedCount(ledger, identities, identity, includeTonight, tonightLedger, filter)
        }
        // When tonight is not subtracted but tonight's ledger does hold entries for this target,
        // the log and trace say why the frames were left out; the reason text depends on whether
        // the target moves.
        if (!includeTonight && tonightLedger.entries.any { identities.identify(it) == identity }) {
            val reason = if (target.movingTarget != null) "its frozen frames own tonight" else "it was reviewed during tonight"
            logger.info("'$name': tonight's collected frames are left to NINA's progress file ($reason).")
            PlanTrace.record("'$name': tonight's frames left to NINA's progress, not subtracted from the ledger ($reason).")
        }
        // Entries count as tonight's progress only if they have frames or pending frames above
        // zero; empty entries do not mark the target as subtracted.
        val tonightEntries = tonightLedger.entries.filter {
            identities.identify(it) == identity && (it.frames > 0 || (it.pendingFrames ?: 0) > 0)
        }
        // The target's key is reported as subtracted only when tonight was both allowed and
        // non-empty.
        if (includeTonight && tonightEntries.isNotEmpty()) {
            subtracted.add(identity.key)
            PlanTrace.record(PlanTrace.tonightLine(name, tonightEntries))
        }
        // Moving targets never take exposure-variant overrides, which also means their rows are
        // never merged in mergeCollapsedRows.
        val exposures = if (target.movingTarget != null) emptyMap() else variantExposures
        // A named template replaces the target's own filters; a name missing from the config's
        // templates aborts the build.
        val filterPlans = if (target.exposureTemplate != null) {
            val template = templates[target.exposureTemplate]
                ?: error("Exposure template '${target.exposureTemplate}' not found in config")
            // The capacity of a template row is its full integration, because templates carry no
            // done frames.
            val collected = allocateCollected(
                template.filters.map { it.filter.value },
                template.filters.map { templateSeconds(it) },
            ) { collectedFor(it) }
            template.filters.mapIndexed { index, filter ->
                applyFilterSpec(templatePlan(filter, moonProfiles, collected[index], exposures), filterSpecs)
            }
        } else {
            // The capacity of a plain row is its remaining seconds after done frames, so ledger
            // frames fill only what the config has not already marked done.
            val collected = allocateCollected(
                target.filters.map { it.filter.value },
                target.filters.map { remainingSeconds(it) },
            ) { collectedFor(it) }
            target.filters.mapIndexed { index, filter ->
                applyFilterSpec(filterPlan(filter, moonProfiles, collected[index], exposures, overfillPass), filterSpecs)
            }
        }
        TargetPlan(
            entry,
            mergeCollapsedRows(filterPlans, name, exposures.isNotEmpty()),
            name,
            target.priority,
            target.minAltitude,
            target.note,
            target.group,
            target.project,
            target.name,
        )
    }.filter { plan -> plan.filters.sumOf { it.remainingSeconds } > 0 }
    return TargetBuild(plans, identities, subtracted)
}

private fun templatePlan(
    filter: TemplateFilterConfig,
    moonProfiles: Map<String, MoonAvoidance>,
    collected: Int,
    exposures: Map<FilterType, Int>,
): FilterPlan {
    // Negative frame counts become zero and exposures below one become one, which keeps the
    // divisions below defined.
    val frames = (filter.frameOverride ?: filter.frames).coerceAtLeast(0)
    val exposure = filter.exposureSeconds.coerceAtLeast(1)
    val target = integrationSeconds(filter.targetIntegration, frames, exposure)
    // Collected seconds are clamped to the target: with a target of 6000 s and 7000 s collected,
    // completed is 6000 and nothing remains.
    val completed = collected.coerceIn(0, target)
    // The variant exposure is used only for the row's exposure and its one-exposure minimum; total
    // and done frame counts still divide by the configured exposure.
    val planExposure = variantExposure(filter.filter, filter.exposureSeconds, exposures)
    // With 6000 s target, 300 s exposure and 5900 s completed, the 100 s remainder becomes one 300
    // s exposure, totals are 20 frames and done is 19.
    val plan = FilterPlan(
        filter.filter, atLeastOneExposure(target - completed, planExposure), planExposure, filter.gain,
        filter.offset, filter.ditherFrequency, target / exposure, completed / exposure, filter.readoutMode,
    )
    plan.collectedSeconds = completed
    plan.targetSeconds = target
    return applyMoonProfile(plan, filter.moonProfile, filter.filter, moonProfiles)
}

private fun exposureVariantOverrides(config: SessionConfig, variantName: String?): Map<FilterType, Int> {
    // A null or blank name means no variant: an empty map leaves every configured exposure in
    // place.
    if (variantName.isNullOrBlank()) return emptyMap()
    // Variant names match case-insensitively, and the first match wins.
    val variant = config.exposureVariants.firstOrNull { it.name.equals(variantName, ignoreCase = true) }
    if (variant == null) {
        logger.warn(
            "Exposure variant '" + variantName + "' is not defined in this config (known: " +
                config.exposureVariants.joinToString { it.name }.ifBlank { "none" } +
                ") \u2014 planning at the configured default exposures instead.",
        )
        return emptyMap()
    }
    // Variant exposures below one second are raised to one.
    val exposures = variant.filters.associate { it.filter to it.exposureSeconds.coerceAtLeast(1) }
    logger.info(
        "Exposure variant '" + variant.name + "' applied: " +
            exposures.entries.joinToString { "${it.key}=${it.value}s" },
    )
    return exposures
}

/**
 * This placeholder has zero coordinates and no magnitude or size; it is used only for display
 * names.
 */
private fun movingCatalogEntry(target: TargetConfig): CatalogTarget =
    CatalogTarget(
        target.catalog ?: "SBDB",
        target.catalogNumber ?: 0,
        target.label ?: target.movingTarget?.body ?: "Moving target",
        0.0,
        0.0,
        "",
        null,
        null,
    )

/**
 * A variant entry for the filter wins, floored at one second; otherwise the configured exposure
 * stands.
 */
private fun variantExposure(filter: FilterType, exposureSeconds: Int, exposures: Map<FilterType, Int>): Int =
    exposures[filter]?.coerceAtLeast(1) ?: exposureSeconds

/** A remainder shorter than one exposure still needs one whole exposure. */
fun atLeastOneExposure(remainingSeconds: Int, exposureSeconds: Int): Int =
    if (remainingSeconds in 1 until exposureSeconds) exposureSeconds else remainingSeconds

/** Splits each filter's collected seconds over its rows in order, each row taking at most its capacity. */
fun allocateCollected(
    filters: List<String>,
    capacitySeconds: List<Int>,
    collectedFor: (String) -> Int,
): List<Int> {
    // Each filter name's pool is fetched from collectedFor once and shared by all rows with that
    // name.
    val available = HashMap<String, Int>()
    return filters.mapIndexed { index, filter ->
        val pool = available.getOrPut(filter) { collectedFor(filter).coerceAtLeast(0) }
        // Rows take from the pool in order. Filters [L, L, R] with capacities [3000, 2000, 600]
        // and L=4000, R=900 collected give [3000, 1000, 600]. A row with no capacity entry takes
        // nothing.
        val taken = min(pool, capacitySeconds.getOrElse(index) { 0 }.coerceAtLeast(0))
        available[filter] = pool - taken
        taken
    }
}

/**
 * An explicit frame override wins. Otherwise hours stand in for frames when frames are unset: 2.5
 * h at 300 s gives 9000 / 300 = 30 frames, and at least one frame. Otherwise frames are used,
 * floored at zero.
 */
fun plannedFrames(filter: FilterConfig): Int =
    filter.frameOverride
        ?: if (filter.hours > 0.0 && filter.frames <= 0) {
            (filter.hours * 3600 / filter.exposureSeconds.coerceAtLeast(1)).toInt().coerceAtLeast(1)
        } else {
            filter.frames.coerceAtLeast(0)
        }

/**
 * The target integration minus the done integration, floored at zero, so a filter that is
 * over-done gives 0 instead of a negative capacity.
 */
fun remainingSeconds(filter: FilterConfig): Int {
    val exposure = filter.exposureSeconds.coerceAtLeast(1)
    return (
        integrationSeconds(filter.targetIntegration, plannedFrames(filter), exposure) -
            integrationSeconds(filter.doneIntegration, filter.doneFrames.coerceAtLeast(0), exposure)
        ).coerceAtLeast(0)
}

/**
 * Unlike remainingSeconds, this subtracts nothing: templates have no done frames.
 */
fun templateSeconds(filter: TemplateFilterConfig): Int {
    val exposure = filter.exposureSeconds.coerceAtLeast(1)
    return integrationSeconds(
        filter.targetIntegration,
        (filter.frameOverride ?: filter.frames).coerceAtLeast(0),
        exposure,
    )
}

private fun filterPlan(
    filter: FilterConfig,
    moonProfiles: Map<String, MoonAvoidance>,
    collected: Int,
    exposures: Map<FilterType, Int>,
    ignoreDone: Boolean,
): FilterPlan {
    val frames = plannedFrames(filter)
    val done = filter.doneFrames.coerceAtLeast(0)
    val exposure = filter.exposureSeconds.coerceAtLeast(1)
    val target = integrationSeconds(filter.targetIntegration, frames, exposure)
    val alreadyDone = integrationSeconds(filter.doneIntegration, done, exposure)
    // In the overfill pass both config done frames and ledger frames are ignored, so the full
    // target is planned again. Otherwise their sum is clamped to the target: 3000 done plus 4000
    // collected against 6000 gives 6000.
    val completed = if (ignoreDone) 0 else (alreadyDone + collected).coerceIn(0, target)
    val remaining = target - completed
    val planExposure = variantExposure(filter.filter, filter.exposureSeconds, exposures)
    val plan = FilterPlan(
        filter.filter, atLeastOneExposure(remaining, planExposure), planExposure, filter.gain, filter.offset,
        filter.ditherFrequency, target / exposure, completed / exposure, filter.readoutMode,
    )
    plan.collectedSeconds = completed
    plan.targetSeconds = target
    return applyMoonProfile(plan, filter.moonProfile, filter.filter, moonProfiles)
}

/** Rows that an exposure variant made identical are merged into one row carrying their summed demand. */
private fun mergeCollapsedRows(plans: List<FilterPlan>, targetName: String, variantApplied: Boolean): List<FilterPlan> {
    // Merging happens only after a variant was applied, because only the variant can make rows of
    // the same filter identical.
    if (variantApplied && plans.size >= 2) {
        // A local data class, so groupBy compares rows on these six settings and nothing else.
        data class Identity(
            val filter: FilterType,
            val exposureSeconds: Int,
            val gain: Int,
            val offset: Int,
            val ditherFrequency: Int,
            val readoutMode: Int?,
        )

        val groups = plans.groupBy {
            Identity(it.filter, it.exposureSeconds, it.gain, it.offset, it.ditherFrequency, it.readoutMode)
        }
        // When every row stays distinct, the original list is returned untouched.
        if (groups.size == plans.size) return plans
        // groupBy keeps the order of first occurrence, so merged rows sit where their first member
        // was.
        return groups.map { (key, rows) ->
            if (rows.size == 1) {
                rows.single()
            } else {
                logger.warn(
                    "Exposure variant collapsed " + rows.size + " '" + key.filter + "' rows on '" + targetName +
                        "' onto " + key.exposureSeconds +
                        "s \u2014 merging their demand. They differed only by exposure before the variant was applied.",
                )
                // Remaining seconds and frame counts are summed. Two 30 s rows with 600 s and 900
                // s left become one row with 1500 s left.
                FilterPlan(
                    key.filter,
                    rows.sumOf { it.remainingSeconds },
                    key.exposureSeconds,
                    key.gain,
                    key.offset,
                    key.ditherFrequency,
                    rows.sumOf { it.totalFrames },
                    rows.sumOf { it.doneFrames },
                    key.readoutMode,
                ).apply {
                    // The strictest moon avoidance (largest separation) among the merged rows is
                    // kept, and the first row's filter spec is kept.
                    moonAvoidance = rows.mapNotNull { it.moonAvoidance }.maxByOrNull { it.separationDegrees }
                    filterSpec = rows.first().filterSpec
                    collectedSeconds = rows.sumOf { it.collectedSeconds }
                    // The target seconds are summed as Long and capped at Int.MAX_VALUE, so a
                    // large merged sum cannot wrap to a negative value.
                    targetSeconds = rows.sumOf { it.targetSeconds.toLong() }.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                }
            }
        }
    }
    return plans
}

private fun applyMoonProfile(
    plan: FilterPlan,
    moonProfileName: String?,
    filter: FilterType,
    moonProfiles: Map<String, MoonAvoidance>,
): FilterPlan {
    // A row without a profile name keeps whatever moon avoidance it already had.
    if (moonProfileName != null) {
        plan.moonAvoidance = MoonProfiles.lookup(moonProfiles, moonProfileName, filter)
        // An unknown profile name leaves moon avoidance null, and the warning goes to stdout
        // through println, not to the logger.
        if (plan.moonAvoidance == null) {
            println("WARN: moon profile '$moonProfileName' not found \u2014 moon avoidance disabled for $filter")
        }
    }
    return plan
}

private fun applyFilterSpec(plan: FilterPlan, filterSpecs: Map<String, FilterSpec>): FilterPlan {
    // Specs are keyed by the filter's string value; a filter with no definition keeps its current
    // spec.
    filterSpecs[plan.filter.value]?.let { plan.filterSpec = it }
    return plan
}

/**
 * Track rows and notes cover the planned targets plus the reservation hosts, so hosts get motion
 * data even though they are not in plans.
 */
private fun assemblePlan(
    date: LocalDate,
    config: SessionConfig,
    context: PlanContext,
    hostPlans: Map<String, TargetPlan>,
    location: Location,
    criteria: OptimizationCriteria,
    slots: List<ForecastSlot>,
    nightWindows: List<LongRange>,
    reservationBlocks: List<ReservedBlock>,
    noForecast: NoForecastMarker?,
    unavailableFilters: Set<String>,
    plans: List<TargetPlan>,
): NightPlan =
    NightPlan(
        date,
        location,
        plans,
        criteria,
        slots,
        nightWindows,
        config.scheduleRules ?: emptyList(),
        config.dispatchScoring,
        context.motion.trackRows(plans.map { it.targetName } + hostPlans.keys),
        context.motion.trackNotes(plans.map { it.targetName } + hostPlans.keys),
        reservationBlocks,
        noForecast,
        config.maxTargets,
        unavailableFilters,
    )

/** Fixed targets that are not available on this night. */
private fun isTargetUnavailable(
    date: LocalDate,
    location: Location,
    config: SessionConfig,
    target: TargetConfig,
): Boolean {
    // Moving targets never count as unavailable here; only a fixed target's availability rule for
    // this date is checked.
    if (target.movingTarget == null) {
        if (!isAvailableOn(target.availability, date, location, darknessOf(config))) {
            return true
        }
    }
    return false
}

/**
 * The count is the prior ledger's seconds for this identity and filter, plus tonight's seconds
 * only when includeTonight is set.
 */
private fun collectedCount(
    ledger: CollectedLedger,
    identities: TargetIdentities,
    identity: TargetIdentity,
    includeTonight: Boolean,
    tonightLedger: CollectedLedger,
    filter: String,
): Int =
    collectedSeconds(ledger, identities, identity, FilterType(filter)) +
        if (includeTonight) collectedSeconds(tonightLedger, identities, identity, FilterType(filter)) else 0
