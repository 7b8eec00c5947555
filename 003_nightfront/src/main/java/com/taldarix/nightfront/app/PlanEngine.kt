package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.Ephemeris
import com.taldarix.nightfront.astro.Framing
import com.taldarix.nightfront.astro.NightClock
import com.taldarix.nightfront.astro.Orbit
import com.taldarix.nightfront.astro.SkyPosition
import com.taldarix.nightfront.model.CatalogTarget
import com.taldarix.nightfront.model.DarknessLimit
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.NightPlan
import com.taldarix.nightfront.model.TargetPlan
import com.taldarix.nightfront.model.TrackRow
import java.time.LocalDate
import kotlin.math.min

/** Instants (epoch seconds) across the night's dark window at which moving targets are placed. */
class Sampling(val epochs: List<Long>)

/** A moving target may move at most this fraction of the frame's short side in a night. */
class MotionLimits(val maxFrameFraction: Double = 0.5)

/** The moving targets of a config: their tracks over the night and how far each moves. */
class Motion(val tracks: Map<String, List<SkyPosition>>, val limits: MotionLimits, private val labels: Map<String, String>) {
    /** Config name to the degrees moved across the night. */
    val fastMovers: Map<String, Double> = tracks.mapValues { (_, track) ->
        Ephemeris.separation(track.first().raDeg, track.first().decDeg, track.last().raDeg, track.last().decDeg)
    }

    fun trackRows(names: List<String>): List<TrackRow> = names.distinct().mapNotNull { name ->
        val track = tracks[name] ?: return@mapNotNull null
        val hours = (track.size - 1).coerceAtLeast(1) * SAMPLE_SEC / 3600.0
        TrackRow(labels[name] ?: name, track.first().raDeg, track.first().decDeg, track.last().raDeg, track.last().decDeg,
            fastMovers.getValue(name) * 3600 / hours)
    }

    fun trackNotes(names: List<String>): List<String> = trackRows(names).map {
        "'${it.name}' moves ${"%.1f".format(it.arcsecPerHour)}\u2033/h tonight; its position is taken at mid-night."
    }
}

internal const val SAMPLE_SEC = 1800L

/** What one planning pass works with: the config, the site and the night's sampling. */
class PlanContext(private val config: SessionConfig, location: Location, val sampling: Sampling) {
    val motion: Motion = Motion(
        config.targets.mapNotNull { t -> orbitOf(t)?.let { orbit -> t.name to sampling.epochs.map(orbit::position) } }.toMap(),
        MotionLimits(),
        config.targets.associate { it.name to (it.label ?: it.movingTarget?.body ?: it.name) },
    )

    /** Why the target cannot be planned (a sentence ending in "."), or null. */
    fun problemWith(target: TargetConfig): String? {
        val label = target.label ?: target.name
        return when {
            target.movingTarget != null && target.movingTarget.orbit == null ->
                "'$label' is a moving target without an orbit in the config."
            target.movingTarget == null && (target.ra == null || target.dec == null) && target.catalogQuery.isBlank() ->
                "'$label' has neither coordinates nor a catalog name."
            target.exposureTemplate == null && target.filters.isEmpty() ->
                "'$label' has no filter rows and no exposure template."
            else -> null
        }
    }

    fun orbitOf(target: TargetConfig): Orbit? = target.movingTarget?.orbit
}

/** A plan with the moving targets that move too far left out. */
class PlanOutcome(val plan: NightPlan, private val leftOut: Map<String, Double>) {
    val overfillExcluded: Collection<String> get() = leftOut.keys

    internal val fastMoverLines: List<String> get() = leftOut.map { (name, moved) ->
        "'$name' is left out as a fast mover: it moves ${"%.2f".format(moved)}\u00b0 tonight, too far for the frame."
    }

    /** Reservations that fall outside every dark window, and held targets without a reservation block. */
    fun reservationWarnings(reservedNames: Set<String>): List<String> =
        plan.reservedBlocks.filter { b -> plan.nightWindows.none { b.startEpochSec <= it.last && b.endEpochSec >= it.first } }
            .map { "Reservation '${it.label}' falls outside the planned dark windows." } +
            reservedNames.filter { n -> plan.reservedBlocks.none { it.name == n } }
                .map { "'$it' is held by a reservation that has no usable time." }

    /** Targets complete in [base] that this overfill plan fills further. */
    fun overfillLines(base: PlanOutcome, reservedNames: Set<String>): List<String> {
        val planned = base.plan.targets.map { it.targetName }.toSet()
        return plan.targets.filter { it.targetName !in planned && it.targetName !in reservedNames }.map { t ->
            "Overfill: '${t.displayName}' is complete; it may take up to ${t.filters.sumOf { it.remainingSeconds } / 60} min more."
        }
    }
}

/** The scheduling core behind planNight. */
object PlanEngine {
    fun nightSampling(date: LocalDate, location: Location, darkness: DarknessLimit): Sampling {
        val dark = NightClock.darkWindow(date, location, darkness)
        if (dark.isEmpty()) return Sampling(listOf(dark.first))
        return Sampling(((dark.first..dark.last step SAMPLE_SEC) + dark.last).distinct())
    }

    /** A comet's or asteroid's entry, placed where its orbit puts it at mid-night. */
    fun movingEntry(
        label: String?,
        catalog: String?,
        catalogNumber: Int?,
        objectType: String?,
        magnitude: Double?,
        angularSize: Double?,
        movingTarget: MovingTargetConfig,
        orbit: Orbit,
        sampling: Sampling,
    ): CatalogTarget {
        val at = orbit.position(sampling.epochs[sampling.epochs.size / 2])
        return CatalogTarget(
            catalog ?: "SBDB", catalogNumber ?: 0, label ?: movingTarget.body ?: "Moving target", at.raDeg, at.decDeg,
            objectType ?: "moving", magnitude, angularSize,
        )
    }

    /** Leaves out the moving targets that move more than the limit's share of the frame's short side. */
    fun outcome(
        plan: NightPlan,
        fovShortSideDeg: Double?,
        limits: MotionLimits,
        tracks: Map<String, List<SkyPosition>>,
        footprint: Framing.Footprint?,
        fastMovers: Map<String, Double>,
    ): PlanOutcome {
        val side = footprint?.let { min(it.widthDeg, it.heightDeg) } ?: fovShortSideDeg
            ?: return PlanOutcome(plan, emptyMap())
        val tooFast = fastMovers.filter { (name, moved) -> name in tracks && moved > limits.maxFrameFraction * side }
        if (plan.targets.none { it.targetName in tooFast }) return PlanOutcome(plan, emptyMap())
        val kept = plan.targets.filter { it.targetName !in tooFast }
        val left = plan.targets.filter { it.targetName in tooFast }.associate { it.displayName to tooFast.getValue(it.targetName) }
        return PlanOutcome(plan.withTargets(kept), left)
    }

    fun notes(targetWarnings: List<String>, hostWarnings: List<String>, outcome: PlanOutcome, reservedNames: Set<String>): List<String> =
        targetWarnings + hostWarnings + outcome.fastMoverLines +
            reservedNames.map { "'$it' is held for its reservation and is planned in its reserved time." } +
            listOfNotNull("Nothing to plan: every target is complete, held or cannot be planned.".takeIf { outcome.plan.targets.isEmpty() })

    private fun NightPlan.withTargets(kept: List<TargetPlan>) = NightPlan(
        date, location, kept, criteria, slots, nightWindows, scheduleRules, dispatchScoring, trackRows, trackNotes,
        reservedBlocks, noForecast, maxTargets, unavailableFilters,
    )
}
