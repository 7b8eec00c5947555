package com.taldarix.nightfront.processing

/**
 * Groups light frames into one [Pool] per (object, filter, exposure,
 * gain, offset, readout mode) and matches the pools to the target's
 * [RowRef]s, giving a count-carrying per-row [RowProposal].
 *
 * Matching is STRICT — a pool must fit EXACTLY ONE row of its target:
 *  - the FILTER is compared trimmed and case-normalized;
 *  - with several targets, the pool's `OBJECT` names the target
 *    (case/whitespace-insensitive); one target is taken without asking;
 *  - EXPOSURE matches exactly, GAIN and OFFSET only disambiguate when
 *    several rows share a filter+exposure;
 *  - anything else is reported as a message and NOT counted into a row.
 */
object RowAssigner {

    /** What [assign] needs to know about a target panel — plain data,
     *  no model types. */
    data class TargetRef(val handle: Any, val name: String, val rows: List<RowRef>)

    data class RowRef(
        val handle: Any,
        val filterName: String,
        val exposureSec: Int,
        val gain: Int,
        val offset: Int,
        val acceptedSeconds: Int,
    )

    /** One night's share of a row's count. [lights]/[seconds] come from
     *  the matched pools, [rejected] from the extra pools. */
    data class NightShare(val night: String?, val lights: Int, val seconds: Int, val rejected: Int)

    /** One assignment group — a distinct (object, filter, exposure,
     *  gain, offset, readout mode) of the scanned frames. */
    data class Pool(val objectName: String?, val key: LightRowKey, val count: Int, val nights: Map<String?, Int>)

    data class LightRowKey(val filter: String, val exposureSec: Int, val gain: Int?, val offset: Int?, val readoutModeName: String?)

    /** The per-row outcome of [assign]. [lights] is the counted lights,
     *  [newSeconds] those lights times the row's exposure, [nights] the
     *  per-night breakdown (empty when no pool carries night data). */
    data class RowProposal(
        val target: TargetRef,
        val row: RowRef,
        val lights: Int,
        val newSeconds: Int,
        val nights: List<NightShare>,
    ) {
        /**
         * The exposure is clamped to 1 so a 0 s row cannot divide by zero. E.g. 3600 s at 300 s
         * gives 12 frames.
         */
        val frameCount: Int get() = row.acceptedSeconds / row.exposureSec.coerceAtLeast(1)
        val newFrameCount: Int get() = newSeconds / row.exposureSec.coerceAtLeast(1)
        /**
         * Change is judged on seconds, not on light counts.
         */
        val isChanged: Boolean get() = newSeconds != row.acceptedSeconds
    }

    /**
     * Build one [Pool] per distinct (object, filter, exposure, gain,
     * offset, readout mode) group of [frames]; [defaultFilter] fills a
     * frame's missing filter. Each pool's [Pool.nights] is counted by
     * [nightOf] when given. Sorted for display: object name, then filter
     * (case-insensitive), then exposure. Frames without an exposure are
     * dropped.
     */
    fun buildPools(
        frames: List<LightFrame>,
        nightOf: ((LightFrame) -> String?)?,
        defaultFilter: String?,
        normalizeObject: (String) -> String?,
    ): List<Pool> {
        val groups = frames.mapNotNull { frame ->
            val exposure = frame.exposure ?: return@mapNotNull null
            Triple(
                normalizeObject(frame.objectName)?.trim()?.ifEmpty { null },
                LightRowKey(
                    frame.filter?.trim()?.ifEmpty { null }
                        ?: defaultFilter?.trim().orEmpty(),
                    Math.round(exposure).toInt(),
                    frame.gain,
                    frame.offset,
                    frame.readoutMode?.trim()?.ifEmpty { null },
                ),
                nightOf?.invoke(frame),
            )
        }.groupBy { it.first to it.second }
        return groups.map { (group, triples) ->
            Pool(group.first, group.second, triples.size, if (nightOf == null) emptyMap() else triples.groupingBy { it.third }.eachCount())
        }.sortedWith(compareBy<Pool> { it.objectName.orEmpty() }
            .thenBy { it.key.filter.lowercase() }
            .thenBy { it.key.exposureSec })
    }

    data class Assignment(val rows: List<RowProposal>, val unmatched: List<String>)

    private fun toUpperTrimmed(s: String) = s.trim().uppercase()

    private fun collapseSpaces(s: String) = s.trim().replace(Regex("\\s+"), " ").lowercase()

    /**
     * Match each pooled group to a panel row. Targets and their rows go
     * in as plain refs keyed by the caller's opaque
     * [TargetRef.handle]/[RowRef.handle]. Ambiguities (pools fitting 2+
     * rows, no row, no target) are left out of the proposal and
     * reported.
     *
     * One target is taken without asking; several targets are matched
     * per pool by OBJECT name (case/whitespace-normalized). [extraPools]
     * are matched with the same strictness and only feed the per-night
     * rejected counts; a row they match that got no lights but has
     * accepted seconds is proposed with zero lights.
     */
    fun assign(pools: List<Pool>, targets: List<TargetRef>, extraPools: List<Pool>): Assignment {
        val unmatched = ArrayList<String>()
        /**
         * Insertion order keeps rows in the order their first pool matched, and pools arrive
         * sorted by object, filter and exposure. Keys are value pairs, so every pool fitting the
         * same target and row adds to one entry.
         */
        val counts = LinkedHashMap<Pair<TargetRef, RowRef>, Int>()
        val nightCounts = HashMap<Pair<TargetRef, RowRef>, MutableMap<String?, Int>>()
        for (pool in pools) {
            val match = matchTarget(pool, targets, unmatched) ?: continue
            counts.merge(match, pool.count, Int::plus)
            addNightCounts(nightCounts, match, pool)
        }
        /**
         * Night data in either pool list turns on the breakdown for every row. Pools whose nights
         * are all `null` do not count.
         */
        val hasNightData = (pools + extraPools).any { pool -> pool.nights.keys.any { it != null } }
        val extraCounts = HashMap<Pair<TargetRef, RowRef>, MutableMap<String?, Int>>()
        for (pool in extraPools) {
            // A `null` message list keeps extra pools that fail to match out of
            // [Assignment.unmatched].
            val match = matchTarget(pool, targets, null) ?: continue
            addNightCounts(extraCounts, match, pool)
        }
        val rows = counts.map { (match, rowLights) ->
            RowProposal(
                match.first,
                match.second,
                rowLights,
                rowLights * match.second.exposureSec,
                nightShares(hasNightData, nightCounts, extraCounts, match),
            )
        }
        /**
         * Extra pools are matched a second time only to collect the distinct rows they hit, in
         * first-hit order.
         */
        val matchedExtras = LinkedHashSet<Pair<TargetRef, RowRef>>()
        for (pool in extraPools) {
            matchedExtras += matchTarget(pool, targets, null) ?: continue
        }
        /**
         * Rows that already have lights are skipped here. A row with accepted seconds but no new
         * lights is proposed at zero, so its drop shows as a change. Rows with zero accepted
         * seconds are left out.
         */
        val extraRows = matchedExtras
            .filter { it !in counts.keys && it.second.acceptedSeconds > 0 }
            .map { (target, row) ->
                RowProposal(target, row, 0, 0, nightShares(hasNightData, nightCounts, extraCounts, target to row))
            }
        return Assignment(rows + extraRows, unmatched)
    }

    /** Adds [pool]'s per-night counts to [match]'s entry of [counts];
     *  a pool without nights counts under the `null` night. */
    private fun addNightCounts(
        counts: MutableMap<Pair<TargetRef, RowRef>, MutableMap<String?, Int>>,
        match: Pair<TargetRef, RowRef>,
        pool: Pool,
    ) {
        val night = counts.getOrPut(match) { HashMap() }
        (pool.nights.ifEmpty { mapOf(null to pool.count) }).forEach { (nightName, count) ->
            night.merge(nightName, count, Int::plus)
        }
    }

    private fun matchTarget(pool: Pool, targets: List<TargetRef>, messages: MutableList<String>?): Pair<TargetRef, RowRef>? {
        if (targets.isEmpty()) {
            messages?.add("${pool.count} × ${pool.key.filter} ${pool.key.exposureSec}s: no target")
            return null
        }
        val name = pool.objectName
        // A single target takes every pool, even one with a `null` or different OBJECT.
        val target = if (targets.size == 1) targets.single() else {
            // Several targets: the frame's OBJECT must name the panel.
            targets.firstOrNull { name != null && collapseSpaces(it.name) == collapseSpaces(name) }
                ?: run {
                    messages?.add("${pool.count} × ${pool.key.filter} ${pool.key.exposureSec}s (OBJECT '${name ?: "?"}'): no panel of that name")
                    return null
                }
        }
        // Filter comparison trims and uppercases only, so inner whitespace still has to match.
        // Exposure must be equal after rounding.
        var candidates = target.rows.filter { toUpperTrimmed(it.filterName) == toUpperTrimmed(pool.key.filter) && it.exposureSec == pool.key.exposureSec }
        // Gain/offset only DISAMBIGUATE several rows of the same
        // filter+exposure: a value that would empty the set is ignored.
        if (candidates.size > 1 && pool.key.gain != null) {
            // Gain is applied before offset. If gain already leaves one row, offset is never
            // checked.
            candidates.filter { it.gain == pool.key.gain }.takeIf { it.isNotEmpty() }?.let { candidates = it }
        }
        if (candidates.size > 1 && pool.key.offset != null) {
            candidates.filter { it.offset == pool.key.offset }.takeIf { it.isNotEmpty() }?.let { candidates = it }
        }
        return when (candidates.size) {
            0 -> {
                messages?.add("${target.name}: ${pool.count} × ${pool.key.filter} ${pool.key.exposureSec}s match no row — add the row or they stay uncounted")
                null
            }

            1 -> target to candidates.single()
            else -> {
                messages?.add(
                    "${target.name}: ${pool.count} × ${pool.key.filter} ${pool.key.exposureSec}s fit ${candidates.size} rows " +
                        "(same filter, exposure, gain, offset) — not guessed",
                )
                null
            }
        }
    }

    /** A row's per-night breakdown, or empty when no pool carries night
     *  data. Named nights come first, sorted by name. */
    private fun nightShares(
        hasNightData: Boolean,
        counts: HashMap<Pair<TargetRef, RowRef>, MutableMap<String?, Int>>,
        extraCounts: HashMap<Pair<TargetRef, RowRef>, MutableMap<String?, Int>>,
        key: Pair<TargetRef, RowRef>,
    ): List<NightShare> {
        if (!hasNightData) return emptyList()
        val mine = counts[key].orEmpty()
        val extra = extraCounts[key].orEmpty()
        // `false` sorts before `true`, so named nights come first and the `null` night comes last.
        return (mine.keys + extra.keys).sortedWith(compareBy<String?> { it == null }.thenBy { it.orEmpty() }).map {
            // Seconds are that night's lights times the row exposure. Rejected counts come only
            // from the extra pools.
            NightShare(it, mine[it] ?: 0, (mine[it] ?: 0) * key.second.exposureSec, extra[it] ?: 0)
        }
    }
}
