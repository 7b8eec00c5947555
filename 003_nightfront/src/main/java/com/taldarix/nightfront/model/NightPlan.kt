package com.taldarix.nightfront.model

import com.taldarix.nightfront.forecast.ForecastSlot
import kotlinx.serialization.Serializable
import java.time.LocalDate

/** A target's status in the config: planned now, or kept for later. */
@Serializable
enum class PanelStatus { ACTIVE, PLANNED }

/** What the optimizer plans against. */
data class OptimizationCriteria(val darkness: DarknessLimit)

/** Marks a plan made without a forecast (forecast disabled). */
class NoForecastMarker

/** A span of time held by a reservation (epoch seconds); [wall] says why its host walls nothing. */
data class ReservedBlock(
    val name: String,
    val label: String,
    val kind: String?,
    val startEpochSec: Long,
    val endEpochSec: Long,
    val host: String?,
    val wall: String?,
)

/** Seconds a slew and settle take between targets. */
data class SlewProfile(val seconds: Int) {
    companion object {
        fun from(slew: Int?): SlewProfile = SlewProfile(slew?.takeIf { it >= 0 } ?: 60)
    }
}

/** One planned target: its catalog entry and filter rows; [targetName] is the config name. */
class TargetPlan(
    val entry: CatalogTarget,
    val filters: List<FilterPlan>,
    val displayName: String,
    val priority: Int,
    val minAltitude: Double?,
    val note: String?,
    val group: String?,
    val project: String?,
    val targetName: String,
)

/** One moving target's track over the night: positions at its start and end, and its rate. */
data class TrackRow(
    val name: String,
    val startRa: Double,
    val startDec: Double,
    val endRa: Double,
    val endDec: Double,
    val arcsecPerHour: Double,
)

/** A piece of guidance on the plan; shown as a warning while [active] and not [suppressed]. */
data class Advisory(val active: Boolean, val suppressed: Boolean, val message: String?)

class Guidance(val advisories: List<Advisory>)

/** The plan of one night (and the later nights of [nightWindows]). */
class NightPlan(
    val date: LocalDate,
    val location: Location,
    val targets: List<TargetPlan>,
    val criteria: OptimizationCriteria,
    val slots: List<ForecastSlot>,
    val nightWindows: List<LongRange>,
    val scheduleRules: List<String>,
    val dispatchScoring: String?,
    val trackRows: List<TrackRow>,
    val trackNotes: List<String>,
    val reservedBlocks: List<ReservedBlock>,
    val noForecast: NoForecastMarker?,
    val maxTargets: Int?,
    val unavailableFilters: Set<String>,
) {
    /** Advises when the forecast gives the first night mostly overcast, or when there is none. */
    val guidance: Guidance
        get() {
            val first = nightWindows.firstOrNull()
            val cover = first?.let { w -> slots.filter { it.endEpochSec > w.first && it.startEpochSec < w.last } }.orEmpty()
            val mean = if (cover.isEmpty()) null else cover.sumOf { it.cloudCoverPct } / cover.size
            return Guidance(
                listOf(
                    Advisory(noForecast != null, false, "No forecast: the plan rests on darkness alone."),
                    Advisory(mean != null && mean >= 80, false, "The forecast gives the night ${mean ?: 0}% cloud cover on average."),
                ),
            )
        }
}
