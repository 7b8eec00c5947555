package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant

/** A calibration master as a frame's history names it. */
data class CalibrationMasterRef(val path: String) {
    val label: String get() = path.substringAfterLast('/').substringAfterLast('\\')
}

/** Which master of each kind calibrated a frame, and since when; the latest use per kind is the current one. */
data class CalibrationHistory(val uses: List<Use>) {
    data class Use(val kind: CalibrationKey, val master: CalibrationMasterRef, val since: Instant)
}

/** A frame calibrated with [from] when its stack was made, where [to] calibrates it now. */
data class CalibrationLink(val kind: CalibrationKey, val from: CalibrationMasterRef, val to: CalibrationMasterRef)

object CalibrationLookup {
    /** Per kind, a link when the master in use at [at] is not the frame's current one; empty without history. */
    fun linksAt(history: CalibrationHistory?, at: Instant): List<CalibrationLink> {
        if (history == null) return emptyList()
        return history.uses.groupBy { it.kind }.mapNotNull { (kind, uses) ->
            val sorted = uses.sortedBy { it.since }
            val then = sorted.lastOrNull { !it.since.isAfter(at) } ?: return@mapNotNull null
            val now = sorted.last()
            if (then.master == now.master) null else CalibrationLink(kind, then.master, now.master)
        }
    }
}

/** Calibration findings that the Stack warnings repeat. */
object CalibrationAdvice {
    /** [frames] lights that found no [kind] master to calibrate with. */
    data class CalibrationIssue(val kind: CalibrationKey, val frames: List<Path>)

    fun describe(issue: CalibrationIssue): String {
        val n = issue.frames.size
        return "Calibrate: $n light${if (n == 1) "" else "s"} found no matching ${issue.kind.label} master"
    }
}

/** The frame form a master is stacked from. */
object MasterSelector {
    /** A colour camera's frames stack debayered, unless drizzle works on the CFA data itself. */
    fun select(kind: FrameKind, drizzle: Boolean): FrameKind =
        if (kind == FrameKind.CFA && !drizzle) FrameKind.RGB else kind
}

object FrameKindPolicy {
    /** The kind stored as [form]; an unknown form reads as mono. */
    fun fromForm(form: String): FrameKind = FrameKind.fromName(form) ?: FrameKind.MONO
}

/** Where a resolved master's file lives. */
data class MasterLocation(val path: Path)

/** Where a resolved master's header value came from: the file's header or the index's annotation. */
data class SourceReference(val origin: String)
