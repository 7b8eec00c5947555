package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/** The stacking engines. */
enum class CalibrationProfile(val id: String, val label: String) {
    PIXINSIGHT("pixinsight", "PixInsight"),
    SIRIL("siril", "Siril"),
}

/** How calibrated frames enter a stack: colour filter array data, or debayered RGB. */
enum class CalibrationMode(val id: String) {
    CALIBRATED_CFA("calibrated-cfa"),
    CALIBRATED_RGB("calibrated-rgb"),
}

/** How the integration combines pixels. */
enum class StackingMode(val id: String) {
    AUTO("auto"),
    AVERAGE("average"),
    MEDIAN("median"),
    MAXIMUM("maximum");

    companion object {
        fun fromId(id: String): StackingMode = entries.firstOrNull { it.id == id } ?: AUTO
    }
}

/** The modes Siril's stack command cannot run. */
object SirilModes {
    val unsupported: Set<StackingMode> = setOf(StackingMode.MAXIMUM)
}

/** Whether registration keeps each frame's orientation or turns all to the reference. */
enum class OrientationPolicy(val id: String) {
    AUTO("auto"),
    KEEP("keep");

    /** Siril always registers to the reference, so it runs [AUTO]. */
    fun effectiveFor(siril: Boolean): OrientationPolicy = if (siril) AUTO else this

    companion object {
        fun fromId(id: String): OrientationPolicy = entries.firstOrNull { it.id == id } ?: AUTO
    }
}

/** Whether star matching picks its own triangle count. */
enum class TriangleMode(val useTriangles: Boolean) { AUTO(true), CUSTOM(false) }

/** The rejection method an engine actually runs. */
object MethodMapper {
    /** Siril has no averaged sigma clipping and no RCR: both run as sigma clipping there. */
    fun map(method: RejectionMethod, siril: Boolean): RejectionMethod = when {
        !siril -> method
        method == RejectionMethod.AVERAGED_SIGMA_CLIP || method == RejectionMethod.RCR -> RejectionMethod.SIGMA_CLIP
        else -> method
    }
}

/** Criteria that drop frames before integration; inactive when none is set. */
@Serializable
data class FrameSelectionCriteria(val maxFwhm: Double? = null, val minStars: Int? = null) {
    val isActive: Boolean get() = maxFwhm != null || minStars != null
}

/** The selection criteria of one calibration mode ([targetId]) and filter. */
@Serializable
data class FrameSelectionLimit(val targetId: String, val filterName: String?, val criteria: FrameSelectionCriteria?)

/** The filters a frame-selection edit covers: only the [filters] named, or all of them. */
data class FrameFilterState(val mode: Mode, val filters: Map<String, FrameSelectionCriteria?>) {
    enum class Mode { SELECTED, ALL }
}

object FrameSelectionMerger {
    /** [limits] for the filters an edit covers, and the [existing] limits of the other filters. */
    fun merge(
        limits: List<FrameSelectionLimit>,
        existing: List<FrameSelectionLimit>,
        mode: FrameFilterState.Mode,
        filterNames: Set<String>,
    ): List<FrameSelectionLimit> {
        if (mode == FrameFilterState.Mode.ALL) return limits
        val covered = filterNames.mapNotNullTo(HashSet(), FilterNameResolver::resolve)
        return existing.filter { FilterNameResolver.resolve(it.filterName) !in covered } +
            limits.filter { FilterNameResolver.resolve(it.filterName) in covered }
    }
}

/** The stack settings of a project, stored as ids so that an unknown id reads back as the default. */
@Serializable
data class StackingSettings(
    val overridesEnabled: Boolean = false,
    val lowSigma: Double = 4.0,
    val highSigma: Double = 3.0,
    val methodId: String = RejectionMethod.AUTO.id,
    val flagG: Boolean = false,
    val primaryMethodId: String = RejectionMethod.AUTO.id,
    val modeId: String = StackingMode.AUTO.id,
    val secondaryMethodId: String = RejectionMethod.AUTO.id,
    val orientationPolicyId: String = OrientationPolicy.AUTO.id,
    val sigmaOverride: Double? = null,
    val triangles: Int = 20,
    val triangleMode: TriangleMode = TriangleMode.AUTO,
    val mergeEnabled: Boolean = false,
    val excludedTargetIds: List<String> = emptyList(),
    val frameLimits: List<FrameSelectionLimit> = emptyList(),
    val fits16Range: Boolean = false,
    val background: Boolean = true,
    val outputFormat: String = "xisf",
    val isDrizzleEnabled: Boolean = false,
    /** Narrowband lines are stacked by their median scheme. */
    val scheme: Boolean = false,
) {
    val overrideLow: Double get() = lowSigma
    val overrideHigh: Double get() = highSigma
    val overrideMethod: RejectionMethod get() = RejectionMethod.fromId(methodId)
    val primaryMethod: RejectionMethod get() = RejectionMethod.fromId(primaryMethodId)
    val secondaryMethod: RejectionMethod get() = RejectionMethod.fromId(secondaryMethodId)
    val mode: StackingMode get() = StackingMode.fromId(modeId)
    val orientationPolicy: OrientationPolicy get() = OrientationPolicy.fromId(orientationPolicyId)
    val overrideSigma: Boolean get() = sigmaOverride != null
    val effectiveSigmaOverride: Double? get() = sigmaOverride

    companion object {
        private val DEFAULTS = StackingSettings()

        fun defaults(): StackingSettings = DEFAULTS
    }
}
