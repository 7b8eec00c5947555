package com.taldarix.nightfront.stacking

import kotlinx.serialization.Serializable

/**
 * A moon-avoidance filter plan: the Lorentzian curve's [separation] (degrees at full Moon) and
 * [width] (days), the Moon age and altitudes it applies within, and the filters of its profile.
 */
@Serializable
data class FilterPlan2(
    val name: String,
    val separation: Double,
    val width: Double,
    val minMoonAge: Double,
    val minAltitude: Double,
    val maxAltitude: Double,
    val profileFilters: List<String>,
    val moonLimit: Double = 0.0,
)

/** A moon table: the separation kept from the Moon for each Moon age and altitude. */
@Serializable
class Template(val name: String) {
    @Serializable
    data class Entry(val moonAge: Double, val moonAltitude: Double, val separation: Double)

    val entries: MutableList<Entry> = mutableListOf()
}

enum class CaseMode { IGNORE_CASE, EXACT }

object NameUniquifier {
    /** [base] when no name in [taken] matches it under [mode], else "base (2)", "base (3)", … — the first that is free. */
    fun uniquify(base: String, taken: List<String>, mode: CaseMode): String {
        val ignoreCase = mode == CaseMode.IGNORE_CASE
        fun free(name: String) = taken.none { it.equals(name, ignoreCase) }
        return generateSequence(2) { it + 1 }.map { "$base ($it)" }.let { sequenceOf(base) + it }.first(::free)
    }
}
