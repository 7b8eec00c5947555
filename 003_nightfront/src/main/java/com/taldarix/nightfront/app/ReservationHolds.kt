package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.CatalogTarget
import com.taldarix.nightfront.model.ReservedBlock
import com.taldarix.nightfront.model.TargetPlan
import java.time.Instant
import java.time.ZoneId

/** The reservation kinds the schedule rules index. */
object ReservationIndex {
    fun kinds(): Set<String> = setOf("transit", "visit")

    fun names(reservations: List<ReservationConfig>?): Set<String> =
        reservations.orEmpty().filter { it.kind in kinds() }.mapNotNullTo(LinkedHashSet()) { it.name }
}

/** Targets kept out of the general plan because a reservation (or their group's) schedules them. */
object ReservationHolds {
    fun holdPredicate(targets: List<TargetConfig>, reservations: List<ReservationConfig>?): (TargetConfig) -> Boolean =
        ScheduleRules.keepFilter(targets, reservations)

    /** The config names [holdPredicate] holds; the same set at any [atEpochSec]. */
    fun heldNames(targets: List<TargetConfig>, reservations: List<ReservationConfig>?, atEpochSec: Long): Set<String> {
        val held = holdPredicate(targets, reservations)
        return targets.filter(held).mapTo(LinkedHashSet()) { it.name }
    }
}

/** How reservation times are shown: in the site's zone, else UTC. */
class ReservationPolicy(val zone: ZoneId?) {
    fun format(epochSec: Long, timeZone: ZoneId?): String =
        Instant.ofEpochSecond(epochSec).atZone(timeZone ?: zone ?: ZoneId.of("UTC")).toLocalDateTime().toString()

    companion object {
        fun of(config: SessionConfig, zone: ZoneId?): ReservationPolicy = ReservationPolicy(zone)
    }
}

/** Config targets by name. */
class TargetLookup private constructor(private val byName: Map<String, TargetConfig>) {
    operator fun get(name: String?): TargetConfig? = name?.let { byName[it] }

    companion object {
        fun byName(targets: List<TargetConfig>): TargetLookup = TargetLookup(targets.associateBy { it.name })
    }
}

/** The plan of a reservation's host: no filter rows of its own, only its place and limits. */
fun reservationHostPlan(entry: CatalogTarget, displayName: String, minAltitude: Double?, targetName: String): TargetPlan =
    TargetPlan(entry, emptyList(), displayName, 0, minAltitude, null, null, null, targetName)

/** One block per reservation with a usable start and end; the others are warned about. */
fun buildReservationBlocks(
    reservations: List<ReservationConfig>?,
    hostPlan: (String) -> TargetPlan?,
    hostWall: (String) -> HostWall?,
    targets: TargetLookup,
    timeZone: ZoneId?,
    policy: ReservationPolicy,
    onWarning: (String) -> Unit,
): List<ReservedBlock> = reservations.orEmpty().mapNotNull { r ->
    val label = targets[r.name]?.label ?: r.name ?: r.id ?: "reservation"
    val start = EpochParser.parse(r.startText)
    val end = EpochParser.parse(r.endText)
    if (start == null || end == null || end <= start) {
        onWarning("Reservation '$label' has no usable start and end (${r.start} .. ${r.end}); it is left out.")
        return@mapNotNull null
    }
    val host = r.hostTarget
    val wall = host?.let(hostWall)
    if (host != null && wall == null && hostPlan(host) == null) {
        onWarning("Reservation '$label' (${policy.format(start, timeZone)}) names host '$host', which is not planned; it walls nothing.")
    }
    ReservedBlock(r.name ?: label, label, r.kind, start, end, host, wall?.let { it.reason + (it.name?.let { n -> " ($n)" } ?: "") })
}
