package com.taldarix.nightfront.processing

/** The identity of a stacking sequence: OBJECT (normalized), binning and night. */
data class FrameGroupKey(val target: String?, val binning: String?, val night: String?)

/** The frames of one filter within a sequence, numbered [firstIndex]..[lastIndex] across the sequence. */
data class FrameBlock(val name: String, val frames: List<LightFrame>, val firstIndex: Int, val lastIndex: Int)

/** One sequence to stack: its [key] and its filter [blocks]. */
data class SequencePlan(val key: FrameGroupKey, val blocks: List<FrameBlock>) {
    val frames: List<LightFrame> get() = blocks.flatMap { it.frames }

    /** OBJECT as its frames first spell it; null when they state none. */
    val displayTarget: String?
        get() = frames.firstNotNullOfOrNull { it.target?.trim()?.takeIf(String::isNotEmpty) }
}

/** A planned sequence with its notes, the [problem] that stops it (null when it stacks) and the filter blocks too short to integrate. */
data class FrameSet(
    val plan: SequencePlan,
    val notes: List<String>,
    val problem: String?,
    val rejectedFilters: Map<Int, String>,
)

/** What [StackPlanner.buildPlan] returns. */
data class PlanResult(val sets: List<FrameSet>, val calibrationFrames: List<LightFrame>, val groupingNotes: List<String>)

/** The frame counts a plan is held to: the minimum a filter needs to integrate and the count below which it is thin. */
data class StackSettings(val minFrames: Int, val thinThreshold: Int, val profile: CalibrationProfile?) {
    companion object {
        /** The counts of [engine]: PixInsight's ImageIntegration wants 3 frames, Siril 2. */
        fun forEngine(engine: CalibrationProfile): StackSettings =
            StackSettings(if (engine == CalibrationProfile.SIRIL) 2 else 3, 10, engine)
    }
}

/** Filter, binning and exposure as the stack planner compares them. */
object FilterNameResolver {
    /** The filter key: the name trimmed with inner blanks made one space; case counts. Null when blank. */
    fun resolve(name: String?): String? = name?.trim()?.replace(Regex("\\s+"), " ")?.takeIf(String::isNotEmpty)

    fun binningOf(frame: LightFrame): String? = frame.binning

    /** Exposure rounded to the millisecond, so header noise does not read as mixed exposures. */
    fun exposureSeconds(exposure: Double?): Double? =
        exposure?.takeIf { it.isFinite() }?.let { Math.round(it * 1000) / 1000.0 } ?: exposure
}

/** One engine result: a master produced ([masterMade] true) or failed, for the block starting at [fromIndex]. */
data class MasterResult(
    val masterMade: Boolean,
    val fromIndex: Int?,
    val failureReason: String?,
    val masterPath: String,
    val scheme: String?,
)

/** One frame of a registration run as the engine reported it. */
data class RegisteredFrame(
    val inputPath: String,
    val outputPath: String?,
    val aligned: Boolean,
    val residualPx: Double?,
    val starPairs: Int?,
)
