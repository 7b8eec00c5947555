package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A project's link to its target. */
@Serializable
data class ProjectLink(val targetKey: String? = null, val notes: String? = null, val targetId: String? = null, val managed: Boolean? = null)

/** A project's own stacking choices. */
@Serializable
data class ProjectStackingOverride(
    val drizzle: Boolean? = null,
    val drizzleScale: Double? = null,
    val framing: String? = null,
    val frameSelectionLimits: List<FrameSelectionLimit> = emptyList(),
)

/** OBJECT names merged into another, kept separate, or skipped. */
@Serializable
data class ProjectObjectNames(
    val mergeInto: Map<String, String> = emptyMap(),
    val separate: List<String> = emptyList(),
    val skip: List<String> = emptyList(),
)

/** The lights reviewed in a blink, by DATE-OBS millis. */
@Serializable
data class ReviewedLights(val dateObs: List<Long> = emptyList(), val reviewedAtUtc: String? = null)

/** The header values recorded for a master. */
@Serializable
data class MasterAnnotationDto(
    val gain: Int? = null,
    val offset: Int? = null,
    val readoutModeName: String? = null,
    val tempC: Int? = null,
    val exposureSec: Double? = null,
    val binning: String? = null,
    val filter: String? = null,
    val rotatorDeg: Double? = null,
)

/** A flat chosen for a project: the flat folder and its filter. */
@Serializable
data class FlatPick(val folder: String, val filter: String? = null)

/** A project's stacked lights (DATE-OBS millis), when they were stacked, and the masters made. */
@Serializable
data class StackedLights(
    val dateObs: List<Long> = emptyList(),
    val stackedAtUtc: String? = null,
    val masters: List<StackedMaster> = emptyList(),
)

/** The content of a rig's `nightfront-processing.json`. */
@Serializable
data class ProcessingIndex(
    val schemaVersion: Int = 1,
    val nightAxis: JsonElement? = null,
    val writtenByVersion: String? = null,
    /** The stacked-masters folder under each project; blank means `Stacked`. */
    val root: String = "",
    val projects: Map<String, ProjectLink> = emptyMap(),
    val projectNames: Map<String, String> = emptyMap(),
    val projectStacking: Map<String, ProjectStackingOverride> = emptyMap(),
    val projectObjectNames: Map<String, ProjectObjectNames> = emptyMap(),
    val projectFlatPicks: Map<String, List<FlatPick>> = emptyMap(),
    val reviewedLights: Map<String, ReviewedLights> = emptyMap(),
    val stackedLights: Map<String, StackedLights> = emptyMap(),
    val masterAnnotations: Map<String, MasterAnnotationDto> = emptyMap(),
    val associationOverrides: Map<String, Map<String, String>> = emptyMap(),
    val masterPreCalibration: Map<String, String> = emptyMap(),
) {
    /** The index after a rename, and the annotation keys that already stood under the new key. */
    data class Renamed(val index: ProcessingIndex, val masters: List<String>)

    /**
     * Moves the master records keyed by [oldKey] (the key itself or `oldKey/...`) to [newKey]. Nothing moves
     * when an annotation already stands under a new key; the same instance returns when nothing matched.
     */
    fun replaceMasters(oldKey: String, newKey: String): Renamed {
        fun renamed(key: String): String? = when {
            key == oldKey -> newKey
            key.startsWith("$oldKey/") -> newKey + key.removePrefix(oldKey)
            else -> null
        }
        fun <V> move(map: Map<String, V>): Map<String, V> =
            map.entries.associate { (key, value) -> (renamed(key) ?: key) to value }
        val clashes = masterAnnotations.keys.mapNotNull(::renamed).filter { it in masterAnnotations }
        if (clashes.isNotEmpty()) return Renamed(this, clashes)
        val touched = listOf(masterAnnotations, associationOverrides, masterPreCalibration, stackedLights)
            .any { map -> map.keys.any { renamed(it) != null } }
        if (!touched) return Renamed(this, emptyList())
        return Renamed(
            copy(
                masterAnnotations = move(masterAnnotations),
                associationOverrides = move(associationOverrides),
                masterPreCalibration = move(masterPreCalibration),
                stackedLights = move(stackedLights),
            ),
            emptyList(),
        )
    }
}

/** A rig: its folder under the Projects root; its id is the folder's absolute path. */
data class Rig(val folder: Path) {
    val id: String get() = folder.toAbsolutePath().normalize().toString()
}

/** A project folder of a rig: `<Projects root>/<rig>/<project>`. */
data class ProjectEntry(val name: String, val id: String, val rigFolderName: String, val rigFolder: Path) {
    val folder: Path get() = rigFolder.resolve(name)
    val rig: Rig get() = Rig(rigFolder)
}

object ProjectKeys {
    /** The key of a project's records in its rig's index: the project id and its root, with forward slashes. */
    fun keyOf(projectId: String, root: Path): String =
        "$projectId@${root.toAbsolutePath().normalize().toString().replace('\\', '/')}"
}

/** Applies a project's OBJECT rules to its frames. */
object FrameMatcher {
    /** The frames left after [names]: skipped OBJECTs dropped, merged ones renamed to the name they merge into. */
    fun match(frames: List<LightFrame>, names: ProjectObjectNames): List<LightFrame> {
        val skip = names.skip.mapNotNullTo(HashSet(), StackPlanner::normalizeName)
        val merge = names.mergeInto.entries.associate { (from, to) -> StackPlanner.normalizeName(from) to to }
        return frames.filter { StackPlanner.normalizeName(it.target) !in skip }
            .map { frame -> merge[StackPlanner.normalizeName(frame.target)]?.let { frame.copy(target = it) } ?: frame }
    }
}
