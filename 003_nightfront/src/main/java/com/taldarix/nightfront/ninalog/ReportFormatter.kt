package com.taldarix.nightfront.ninalog

import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.abs

/** What a shared log must not show: site coordinates (degrees) and names (site, user, keys). */
data class PlanSpec(val coordinates: List<Pair<Double, Double>>, val names: List<String>)

object Planner {
    /** The name of the user on this computer, masked too. */
    fun defaultName(): String? = System.getProperty("user.name")?.takeIf { it.isNotBlank() }

    fun plan(coordinates: List<Pair<Double, Double>>, name: String, extra: String?): PlanSpec =
        PlanSpec(coordinates, listOfNotNull(name, extra).map(String::trim).filter(String::isNotEmpty))
}

object ReportFormatter {
    private val number = Regex("""[-+]?\d{1,3}\.\d+""")

    /** [text] with every name of [spec] and every number within 0.01° of one of its coordinates replaced. */
    fun format(text: String, spec: PlanSpec): String {
        var out = text
        // Longest first, so a name inside a longer one does not leave the rest of it behind.
        for (name in spec.names.filter { it.length > 1 }.sortedByDescending { it.length }) {
            out = out.replace(name, "<name>", ignoreCase = true)
        }
        val values = spec.coordinates.flatMap { listOf(it.first, it.second) }
        return number.replace(out) { m ->
            val v = m.value.toDouble()
            if (values.any { abs(abs(v) - abs(it)) < 0.01 }) "<coordinate>" else m.value
        }
    }
}

object TextFiles {
    fun write(path: Path, text: String): Path = Files.writeString(path, text)
}
