package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Checks on a project's transit state and on the stacked masters behind its
 * light frames.
 */
object TransitGate {
    /**
     * A moving project is held while its nights are current; a transit host
     * only when it has no folders left and either has no own lights or has its
     * own stacked masters.
     */
    fun isHeld(state: TransitState) = when (state) {
        is TransitHost -> state.foldersLeft != null && state.foldersLeft.isEmpty() &&
            (!state.ownLights || state.ownStacked)
        is Moving -> state.nightsCurrent
    }

    sealed interface TransitState

    data class Moving(val nightsCurrent: Boolean) : TransitState

    /**
     * A null foldersLeft never holds the host.
     */
    data class TransitHost(val foldersLeft: List<String>?,
                           val ownLights: Boolean,
                           val ownStacked: Boolean) : TransitState

    /**
     * True when there are no unstale frames and every night the frames belong
     * to has stacked masters, none of which the assessment lists.
     */
    fun isFullyStale(frames: List<LightFrame>,
                     unitOfPath: Map<Path, StackUnit>,
                     masters: StackedReconciliation.View,
                     assessment: StackAssessor.Assessment,
                     unstaleFrames: List<LightFrame>): Boolean {
        // Any unstale frame rules it out.
        if (unstaleFrames.isNotEmpty()) return false
        // Frames whose path maps to no unit are ignored; a null night is kept as its own key.
        val nights = frames.mapNotNull { unitOfPath[it.path] }.mapTo(HashSet()) { it.night }
        // No known night is never fully stale.
        if (nights.isEmpty()) return false
        val assessed = assessment.allStale
        return nights.all { night ->
            val held = masters.current.filter { it.unit.night == night }
            // A night with no masters at all is not stale.
            held.isNotEmpty() && held.none { it.unit in assessed }
        }
    }
}
