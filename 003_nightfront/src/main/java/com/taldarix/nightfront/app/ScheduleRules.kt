package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.PanelStatus
import java.time.Instant
import kotlin.comparisons.nullsLast

/**
 * Pure scheduling rules: derive a target's ACTIVE / PLANNED status and a transit
 * contact's timeBound / a visit's start instant from that contact's reservations.
 */
object ScheduleRules {

    /** Open start and window start in epoch seconds (either may be null); name = object. */
    class ReservationWindow(val openStartEpochSec: Long?, val windowStartEpochSec: Long?, val name: String)

    /** Per-target derived fields from the reservation markers. */
    class TimeBounds(val timeBound: String?, val visitStartedUtc: String?)

    /** Whether [kind] is the transit kind. */
    fun isTransit(kind: String?): Boolean = kind == "transit"

    /** Visibility is activated by a concrete open start or by a transit kind. */
    fun acceptsTransit(hasOpenStart: Boolean, kind: String?): Boolean =
        hasOpenStart || isTransit(kind)

    /** Whether [c] is alive: it has an open start or a transit time bound. */
    fun lasting(c: TargetConfig): Boolean = acceptsTransit(c.openStart != null, c.timeBound)

    /** Transit contact, or a running point-in-time visit (has a started instant). */
    fun hasTransitOrVisit(timeBound: String?, visitStartedUtc: String?): Boolean =
        isTransit(timeBound) || visitStartedUtc != null

    /** Whether [c] carries a transit time bound or a started visit. */
    fun sticky(c: TargetConfig): Boolean = hasTransitOrVisit(c.timeBound, c.visitStartedUtc)

    /** Contact names that have a reservation. */
    fun reservationNames(reservations: List<ReservationConfig>?): Set<String> =
        ReservationIndex.names(reservations)

    /** Names with a reservation of an indexed kind that has a start and has not
     *  ended by [now]; a missing end counts as ended. */
    fun namesActiveAfter(reservations: List<ReservationConfig>?, now: Long): Set<String> =
        reservations.orEmpty()
            .filter {
                // A missing or unparsable end becomes Long.MIN_VALUE, which is never greater than
                // now, so such a reservation never counts as active. An unparsable start also
                // excludes it.
                ReservationIndex.kinds().contains(it.kind) && it.name != null
                    && EpochParser.parse(it.startText) != null
                    && (EpochParser.parse(it.endText) ?: Long.MIN_VALUE) > now
            }
            .mapNotNullTo(HashSet()) { it.name }

    /** Names active from [now]; same as [namesActiveAfter]. */
    fun visitNamesAfter(reservations: List<ReservationConfig>?, now: Long): Set<String> =
        namesActiveAfter(reservations, now)

    /** Reserved names plus the names of sticky targets, minus the names active from [now]. */
    fun inactiveNames(
        targets: List<TargetConfig>,
        reservations: List<ReservationConfig>?,
        now: Long,
    ): Set<String> {
        val reserved = reservationNames(reservations)
        // Example: reserved {a, b}, sticky target c, active {a} gives {b, c}. A sticky name that
        // is also active is removed too.
        return subtract(reserved + targets.filter { sticky(it) }.mapNotNull { it.name }, visitNamesAfter(reservations, now))
    }

    /** [names] without the entries of [removed]. */
    fun subtract(names: Set<String>, removed: Set<String>): Set<String> = names - removed

    /** Activated, or its key has a reservation. */
    fun isLifted(activation: Boolean, key: String?, reserved: Set<String>): Boolean =
        activation || key != null && key in reserved

    /** Predicate keeping an item that is lifted itself or shares a group with a lifted item. */
    fun <T> keepPredicate(
        items: List<T>,
        activation: (T) -> Boolean,
        keyOf: (T) -> String?,
        groupOf: (T) -> String?,
        reservations: List<ReservationConfig>?,
    ): (T) -> Boolean {
        val reserved = reservationNames(reservations)
        fun lifted(item: T) = isLifted(activation(item), keyOf(item), reserved)
        // Lifted groups are collected once here, so each call of the returned predicate does only
        // set lookups.
        val liftedGroups = items.filter { lifted(it) }.mapNotNullTo(HashSet()) { groupOf(it) }
        // An item with a null group is kept only if it is lifted itself.
        return { item -> lifted(item) || groupOf(item)?.let { it in liftedGroups } == true }
    }

    /** [keepPredicate] for targets, keyed by name and grouped by key. */
    fun keepFilter(targets: List<TargetConfig>, reservations: List<ReservationConfig>?): (TargetConfig) -> Boolean =
        keepPredicate(targets, ::lasting, { it.name }, { it.key }, reservations)

    /** Transit contacts whose reservation has started by [now]; a missing start
     *  counts as not started. */
    fun transitNamesStartedBy(reservations: List<ReservationConfig>?, now: Long): Set<String> =
        reservations.orEmpty()
            .filter {
                // A missing start becomes Long.MAX_VALUE, which counts as not started for any now
                // below Long.MAX_VALUE.
                it.kind == "transit" && it.name != null
                    && (EpochParser.parse(it.startText) ?: Long.MAX_VALUE) <= now
            }
            .mapNotNullTo(HashSet()) { it.name }

    /** Visits started by [now], mapped from contact name to the earliest such start. */
    fun visitStartTimes(reservations: List<ReservationConfig>?, now: Long): Map<String, String> {
        val earliest = HashMap<String, Long>()
        for (r in reservations.orEmpty()) {
            if (r.kind != "visit") continue
            val n = r.name ?: continue
            val startEpoch = EpochParser.parse(r.startText) ?: continue
            // Keeps the earliest start that has passed. Example: starts 200 and 100 with now 150
            // keep 100; with now 250 they also keep 100.
            if (startEpoch <= now) earliest[n] = earliest[n]?.let { minOf(it, startEpoch) } ?: startEpoch
        }
        return earliest.mapValues { (_, epoch) -> formatEpoch(epoch) }
    }

    /** A Unix epoch second in the ISO-8601 Instant form ("...T..Z"). */
    fun formatEpoch(epoch: Long): String = Instant.ofEpochSecond(epoch).toString()

    /** Derive a target's `timeBound` ("transit") and `visitStartedUtc` from the
     *  reservation markers, filling only fields that are not set yet. A visit start
     *  applies only to a target with an open start. null ⇒ nothing to change. */
    fun resolveBounds(
        name: String?, hasOpenStart: Boolean, timeBound: String?, visitStartedUtc: String?,
        transit: Set<String>, visitStart: Map<String, String>,
    ): TimeBounds? {
        if (name == null) return null
        // Fills only a field that is still null and never overwrites an existing value.
        val tb = if (timeBound == null && name in transit) "transit" else null
        // A visit start applies only to a target with an open start, even if the name has a
        // started visit.
        val vs = if (visitStartedUtc == null && hasOpenStart) visitStart[name] else null
        // Returning null means no change, which lets applyBounds hand back the original list.
        return if (tb == null && vs == null) null else TimeBounds(tb, vs)
    }

    /** Bounds for a target view (delegates to [resolveBounds]). */
    private fun boundsFor(transit: Set<String>, visitStart: Map<String, String>, c: TargetConfig): TimeBounds? =
        resolveBounds(c.name, c.openStart != null, c.timeBound, c.visitStartedUtc, transit, visitStart)

    /** Stamp transit timeBound + visit start onto each target. Returns [targets]
     *  itself when no target changes. */
    fun applyBounds(
        targets: List<TargetConfig>,
        reservations: List<ReservationConfig>?,
        now: Long,
    ): List<TargetConfig> {
        val transit = transitNamesStartedBy(reservations, now)
        val visitStart = visitStartTimes(reservations, now)
        if (transit.isEmpty() && visitStart.isEmpty()) return targets
        // Returning targets unchanged keeps list identity when nothing applies. Bounds are then
        // computed a second time for each target in the map below.
        if (targets.none { boundsFor(transit, visitStart, it) != null }) return targets
        return targets.map { c ->
            val b = boundsFor(transit, visitStart, c) ?: return@map c
            // A null field in b keeps the target's current value.
            c.copy(
                timeBound = b.timeBound ?: c.timeBound,
                visitStartedUtc = b.visitStartedUtc ?: c.visitStartedUtc,
            )
        }
    }

    private fun matchesReservation(name: String, r: ReservationConfig): Boolean =
        ReservationIndex.kinds().contains(r.kind) && r.name == name

    private fun startEpoch(r: ReservationConfig): Long? = EpochParser.parse(r.startText)

    /**
     * A missing or unparsable end counts as already ended.
     */
    private fun endsAfter(now: Long, r: ReservationConfig): Boolean =
        (EpochParser.parse(r.endText) ?: Long.MIN_VALUE) > now

    /** The earliest start among [name]'s reservations that have not ended by [now];
     *  null if there is none. */
    fun earliestWindowStart(
        name: String?,
        reservations: List<ReservationConfig>?,
        now: Long,
    ): Long? {
        if (name == null) return null
        // Only reservations of an indexed kind with a parseable start contribute. If none
        // qualifies, the result is null.
        return reservations.orEmpty()
            .asSequence()
            .filter { matchesReservation(name, it) && endsAfter(now, it) }
            .mapNotNull { startEpoch(it) }
            .minOrNull()
    }

    /** Ascending open start (nulls last), then ascending window start (nulls last),
     *  then name ignoring case. */
    val windowOrder: Comparator<ReservationWindow> =
        compareBy<ReservationWindow, Long?>(nullsLast<Long>()) { it.openStartEpochSec }
            .thenBy(nullsLast<Long>()) { it.windowStartEpochSec }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }

    /** Kind label: a title for a moving object's class ("Moving object" when it is
     *  missing or empty), "Transit" for a transit object, null otherwise. */
    fun formatKindLabel(isMovingBody: Boolean, bodyClass: String?, isTransit: Boolean): String? =
        if (isMovingBody) "⏱ " + when (bodyClass) {
            "asteroid" -> "Asteroid"
            "comet" -> "Comet"
            // Null and empty both fall back to the generic label. Any other class gets only its
            // first character uppercased, so "centaur" becomes "Centaur".
            null, "" -> "Moving object"
            else -> bodyClass.replaceFirstChar { it.uppercase() }
        } else if (isTransit) "⏱ Transit" else null

    /**
     * Status overrides by group. A group is considered only if a member is lifted
     * (activated, or its key is reserved) and no member has a plan; it then becomes
     * ACTIVE when a member's key is active from [now] or a member is sticky, else
     * PLANNED. Returns index → status only for members whose status changes. Empty
     * when nothing is reserved and no item is activated.
     */
    fun <T : Any> assignStatuses(
        items: List<T>,
        activation: (T) -> Boolean,
        keyOf: (T) -> String?,
        groupOf: (T) -> String?,
        statusOf: (T) -> PanelStatus,
        hasPlan: (T) -> Boolean,
        sticky: (T) -> Boolean,
        reservations: List<ReservationConfig>?,
        now: Long,
    ): Map<Int, PanelStatus> {
        val reserved = reservationNames(reservations)
        // Nothing is reserved and nothing is activated, so no group can be lifted.
        if (reserved.isEmpty() && items.none(activation)) return emptyMap()
        val activeSet = namesActiveAfter(reservations, now)
        // Group key to the item indices in that group, in first-seen order.
        val groups = LinkedHashMap<String, MutableList<Int>>()
        // Items without a group each form a group of their own.
        items.forEachIndexed { i, c -> groups.getOrPut(groupOf(c) ?: "\u0000#$i") { mutableListOf() }.add(i) }
        val out = HashMap<Int, PanelStatus>()
        for (idxs in groups.values) {
            // Groups with no lifted member are left untouched.
            if (!idxs.any { isLifted(activation(items[it]), keyOf(items[it]), reserved) }) continue
            // A group with any planned member is skipped entirely, even if other members are
            // lifted.
            if (idxs.any { hasPlan(items[it]) }) continue
            // A single member whose key is active now, or that is sticky, makes the whole group
            // ACTIVE.
            val withinScheduled = idxs.any { i -> keyOf(items[i])?.let { it in activeSet } == true || sticky(items[i]) }
            val status = if (withinScheduled) PanelStatus.ACTIVE else PanelStatus.PLANNED
            // Only members whose status differs are recorded, so an empty result means no status
            // changes.
            for (i in idxs) if (statusOf(items[i]) != status) out[i] = status
        }
        return out
    }

    /** Applies [applyBounds], then the [assignStatuses] overrides; an ACTIVE target
     *  is also marked active. */
    fun applyStatuses(
        targets: List<TargetConfig>,
        reservations: List<ReservationConfig>?,
        now: Long,
    ): List<TargetConfig> {
        // Bounds are stamped first so that the sticky check in assignStatuses sees transit and
        // visit starts derived from the same reservations in this pass.
        val bounded = applyBounds(targets, reservations, now)
        val statuses = assignStatuses(
            bounded, ::lasting, { it.name }, { it.key }, { it.status }, { it.plan != null }, ::sticky,
            reservations, now,
        )
        // No overrides, so the bounded list is returned as is.
        if (statuses.isEmpty()) return bounded
        return bounded.mapIndexed { i, c ->
            when (val s = statuses[i]) {
                null -> c
                // ACTIVE also sets active. PLANNED leaves active as it was and does not clear it.
                PanelStatus.ACTIVE -> c.copy(active = true, status = s)
                else -> c.copy(status = s)
            }
        }
    }
}
