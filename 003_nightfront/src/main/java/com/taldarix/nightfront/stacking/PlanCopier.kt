package com.taldarix.nightfront.stacking

/**
 * Inserts a copy of the plan at [index] directly below it and returns the copy's index, or [index] when
 * there is no plan there.
 *
 * The copy is named "Copy of X", made unique among the plans ignoring case. It keeps the source's
 * values except for its profile filters, which start empty.
 */
internal fun copyPlanAfter(plans: MutableList<FilterPlan2>, index: Int): Int {
    val origin = plans.getOrNull(index) ?: return index

    // The name is checked against every existing name, the source's included, so the copy never
    // matches one, ignoring case.
    val copyName = NameUniquifier.uniquify(
        "Copy of ${origin.name}",
        plans.map { it.name },
        CaseMode.IGNORE_CASE
    )
    // Every value but the profile filters comes from the source; moonLimit is passed by name.
    plans.add(
        index + 1,
        FilterPlan2(
            copyName,
            origin.separation,
            origin.width,
            origin.minMoonAge,
            origin.minAltitude,
            origin.maxAltitude,
            emptyList(),
            moonLimit = origin.moonLimit,
        )
    )
    // Plans that were below the source now sit one index further down.
    return index + 1
}

/**
 * Inserts a copy of the table at [index] directly below it, with a unique "Copy of X" name and copies of
 * its entries, and returns the copy's index, or [index] when there is no table there.
 */
internal fun copyTableAfter(templates: MutableList<Template>, index: Int): Int {
    val origin = templates.getOrNull(index) ?: return index

    val copyName = NameUniquifier.uniquify(
        "Copy of ${origin.name}",
        templates.map { it.name },
        CaseMode.IGNORE_CASE
    )
    val copy = Template(copyName).apply {
        // Each entry is copied rather than shared with the source table.
        for (entry in origin.entries) entries.add(entry.copy())
    }

    templates.add(index + 1, copy)
    return index + 1
}
