package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/** The decision on one frame of a stack or blink. */
enum class VerdictDecision {
    ACCEPTED,
    REJECTED;

    companion object {
        /** The decisions that reject a frame. */
        fun rejecting(): Set<VerdictDecision> = setOf(REJECTED)
    }
}

/** The verdict on one frame: the light's [path], the [decision] and its calibrated copy. */
@Serializable
data class FrameVerdict(val path: String, val decision: VerdictDecision, val calibratedPath: String)
