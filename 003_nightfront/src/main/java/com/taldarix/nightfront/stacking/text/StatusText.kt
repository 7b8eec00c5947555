package com.taldarix.nightfront.stacking.text

import com.taldarix.nightfront.skymap.Failure
import com.taldarix.nightfront.skymap.FilterIntegration
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.HintKind
import com.taldarix.nightfront.skymap.HintResolver
import com.taldarix.nightfront.skymap.ImageSetup
import com.taldarix.nightfront.skymap.LinkState
import com.taldarix.nightfront.skymap.Outcome
import com.taldarix.nightfront.skymap.Placement
import com.taldarix.nightfront.skymap.PendingSummary
import com.taldarix.nightfront.skymap.SolveOffer
import com.taldarix.nightfront.skymap.SolveStage
import com.taldarix.nightfront.skymap.SortKey
import com.taldarix.nightfront.skymap.TanWcs
import com.taldarix.nightfront.skymap.TileState
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

// Status strings and value formatters.
object StatusText {
    fun appendCount(base: String, count: Int): String = "$base $count"

    fun sortLabel(sort: SortKey): String = when (sort) {
        SortKey.POSTED -> "Posted"
        SortKey.CAPTURED -> "Captured"
        SortKey.RA -> "RA"
        SortKey.NAME -> "Name"
    }

    // Integration per filter under a thumbnail, e.g. "Ha 7 h · OIII 2.5 h", or null without any.
    fun filterSummary(entry: GalleryEntry): String? = entry.integrations
        .takeIf { it.isNotEmpty() }
        ?.joinToString(" · ") { integrationLabel(it) }

    /**
     * Seconds become hours, e.g. 25200 s → 7 h and 9000 s → 2.5 h.
     */
    private fun integrationLabel(integration: FilterIntegration): String =
        "${integration.filter} ${ImageSetup.formatNumber(integration.seconds / 3600.0)} h"

    // The entry's name and, when it has a non-blank one, its caption.
    fun entrySummary(entry: GalleryEntry): String = listOfNotNull(
        entry.name,
        entry.caption?.trim()?.takeIf { it.isNotEmpty() },
    ).joinToString(" · ")

    // The reason every shown image is filtered out, spelled out for each active filter.
    fun emptyFilterMessage(total: Int, filters: List<String>, needsPlacing: Boolean): String {
        // A single filter is named. Two or three are listed, and more are counted. With no filters
        // this text is built but never used.
        val rig = when (filters.size) {
            1 -> "the ${filters.single()} rig filter"
            in 2..3 -> "the rig filter (${filters.joinToString(", ")})"
            else -> "the rig filter (${filters.size} rigs)"
        }
        // Branch order matters: the combined case must be tested before the two single cases.
        return when {
            needsPlacing && filters.isNotEmpty() ->
                "No images match: Needs placing and $rig are on — click All rigs and Needs " +
                    "placing to show all $total."
            needsPlacing ->
                "No images match: Needs placing is on — click it to show all $total."
            filters.isNotEmpty() ->
                "No images match: $rig is on — click All rigs to show all $total."
            else -> "No images match these filters."
        }
    }

    // The status subtitle: a placed image describes its placement, an unplaced image shows
    // what is being worked on right now, and otherwise that it needs placing.
    fun statusLabel(entry: GalleryEntry, tasks: List<PendingSummary>): String {
        entry.placement?.let { return placementDescription(it) }
        return when {
            // The post stage is checked before running. Any job in POST shows "Posting…" even
            // while it only waits, and that takes precedence over another job that is solving.
            tasks.any { it.stage == SolveStage.POST } -> "Posting…"
            tasks.any { it.running } -> "Solving…"
            else -> "Needs placing"
        }
    }

    // The passive line under a thumbnail: the caption, then for an unplaced image the note or
    // the fallback, otherwise the capture date or the first ten characters of the posting stamp.
    fun detailLine(entry: GalleryEntry, fallback: String?, note: String?): String {
        // The later capture date wins over the earlier one. Without any capture date, the first
        // ten characters of the posting stamp are used.
        val stamp = entry.captureDates?.let { it.end ?: it.start }
            ?: entry.postedAt?.take(10)
        // Only an unplaced image replaces the date with a note, and the note wins over the
        // fallback. A placed image always shows its date.
        val detail = if (entry.placement == null) note ?: fallback else null
        return listOfNotNull(
            entry.caption?.trim()?.takeIf { it.isNotEmpty() },
            detail ?: stamp,
        ).joinToString(" · ")
    }

    // The hint-card fallback line: the given hint status as it is.
    fun fallbackText(entry: GalleryEntry, hintStatus: String?): String? = hintStatus

    fun placementMethodLabel(method: String): String = when (method) {
        "header-wcs" -> "WCS from the file's header"
        "snapped" -> "Snapped to the survey"
        "pinned" -> "Placed with star pins"
        "hand" -> "Placed by hand"
        "pixinsight" -> "Plate solved by PixInsight"
        "astap" -> "Plate solved by ASTAP"
        "astrometry-net" -> "Plate solved online (astrometry.net)"
        else -> "Placed ($method)"
    }

    // The one-line status for a committed placement: for a snap, how the image matched the
    // survey (stars or correlation); for pins, how many and their residual.
    fun placementDescription(placement: Placement): String {
        val label = placementMethodLabel(placement.method)
        return when {
            placement.method == "snapped" -> {
                val score = placement.matchScore
                when {
                    // A null, NaN or infinite score falls back to the bare method label, never to
                    // "NaN %".
                    score == null || !score.isFinite() -> label
                    placement.matchKind == "stars" ->
                        "$label (stars, ${Math.round(score * 100.0)} % matched)"
                    placement.matchKind == "survey" ->
                        "$label (survey, ρ ${"%.2f".format(Locale.ROOT, score)})"
                    else -> label
                }
            }
            placement.method == "pinned" -> {
                // Without a pin count, nothing about pins is shown, not even the residual.
                val pins = placement.pinCount?.let { if (it == 1) "1 pin" else "$it pins" } ?: return label
                val rms = placement.residual?.let { ", ${SignedDegrees.format(it)}" }
                "$label ($pins${rms ?: ""})"
            }
            else -> label
        }
    }

    // The system footer for a panel: omitted when hidden or when there is no label.
    fun systemNote(gone: Boolean, label: String?): String? =
        if (gone || label == null) null else "System: $label"

    // The shared save-scale hint of the Details and relink panels: a re-solve is an exception
    // for a placed image and the first step for an unplaced one.
    fun scaleSaveHint(entry: GalleryEntry): String =
        if (entry.needsPlacing) "Saving a new scale tries ASTAP again."
        else "Saving a new scale keeps this image where it is placed; Re-solve starts from it."

    // The sky position at the frame center, or a dash when it does not project.
    fun centerCoordinates(wcs: TanWcs): String {
        // No center text is shown when the center pixel does not project to the sky.
        val center = wcs.pixelToSky(wcs.width / 2.0 + 0.5, wcs.height / 2.0 + 0.5) ?: return "—"
        return formatHms(center.ra) + " " + formatDec(center.dec)
    }

    // Field width × height in degrees, followed by the rotation angle when it is known.
    fun fieldSize(wcs: TanWcs): String {
        // Field size is pixels × scale, e.g. 4000 px at 1.8″/px = 0.0005°/px × 4000 = 2.0°.
        val scaleDegrees = wcs.arcsecPerPixel / 3600.0
        // Angles from 359.95° up would print as "360.0" with one decimal, so they are shown as 0.0
        // instead.
        val rotation = rotationAngle(wcs)
            ?.let { " · %.1f°".format(Locale.ROOT, if (it >= 359.95) 0.0 else it) }
            ?: ""
        return formatDegrees(wcs.width * scaleDegrees) +
            " × " + formatDegrees(wcs.height * scaleDegrees) + rotation
    }

    // The pixel scale against the linked original's height when there is one, else the solve's.
    fun pixelScale(entry: GalleryEntry, wcs: TanWcs): String {
        // The solved scale is rescaled by the copy-to-original height ratio. For example, 2.0″/px
        // on a 2000-pixel-tall copy of a 4000-pixel-tall original gives 1.0″/px. The
        // multiplication happens first, so the whole expression stays in Double.
        val effective = entry.original?.let { wcs.arcsecPerPixel * entry.height / it.height } ?: wcs.arcsecPerPixel
        return ImageSetup.formatNumber(effective) + "″/px"
    }

    // The field's rotation angle in degrees, in [0, 360): the bearing on the sky from the
    // frame center to the point one pixel above it.
    fun rotationAngle(wcs: TanWcs): Double? {
        // This is the same center point that centerCoordinates projects, e.g. 2000.5 for a width
        // of 4000.
        val cx = wcs.width / 2.0 + 0.5
        val cy = wcs.height / 2.0 + 0.5
        val center = wcs.pixelToSky(cx, cy) ?: return null
        // This is the same center shifted by one pixel toward lower y. The bearing is measured
        // toward this point, and either projection failing means no angle.
        val north = wcs.pixelToSky(cx, cy - 1.0) ?: return null
        val decC = Math.toRadians(center.dec)
        val decN = Math.toRadians(north.dec)
        val dRa = Math.toRadians(north.ra - center.ra)
        val eastward = atan2(
            sin(dRa) * cos(decN),
            cos(decC) * sin(decN) - sin(decC) * cos(decN) * cos(dRa),
        )
        // atan2 returns (-180°, 180°]. The mod maps that to [0°, 360°), so a bearing of -90° reads
        // as 270°.
        return Math.toDegrees(eastward).mod(360.0)
    }

    // Right ascension as hours, minutes and seconds: "13h 25m 30s".
    fun formatHms(degrees: Double): String {
        // The double remainder brings any input, negative included, into [0, 360) before turning
        // it into hours. For example, 201.375° is 13.425 h, which is 48330 s, which prints as "13h
        // 25m 30s".
        val hours = ((degrees % 360.0).mod(360.0) / 15.0)
        // Rounding can reach exactly 86400 s for values just under 360°. The mod wraps that to "0h
        // 00m 00s" rather than showing "24h".
        val seconds = (hours * 3600.0).roundToLong().mod(86400L)
        return String.format(Locale.ROOT, "%dh %02dm %02ds", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    // Declination text from the shared formatter.
    fun formatDec(degrees: Double): String = DecFormat.format(degrees)

    // One decimal from 10° up, two below.
    fun formatDegrees(degrees: Double): String =
        if (abs(degrees) >= 10.0) String.format(Locale.ROOT, "%.1f°", degrees)
        else String.format(Locale.ROOT, "%.2f°", degrees)

    // The capture dates as a range when they differ, else whichever one is known.
    fun captureDateRange(entry: GalleryEntry): String? {
        val dates = entry.captureDates ?: return null
        val from = dates.start
        val to = dates.end
        return when {
            // Equal start and end dates collapse to one. Only an end date still shows.
            from != null && to != null && from != to -> "$from → $to"
            from != null -> from
            else -> to
        }
    }

    // Which of several images at a shared spot this is, or null when it stands alone.
    fun positionCounter(group: List<String>, entryId: String?): String? {
        if (group.size < 2 || entryId == null) return null
        // An id that is not in the group gives null instead of "0 of n".
        val index = group.indexOf(entryId).takeIf { it >= 0 } ?: return null
        return "${index + 1} of ${group.size} images here — click again for the next."
    }

    // The headline for the state of the linked original.
    fun linkStateLabel(state: LinkState): String = when (state) {
        is LinkState.Found -> "${state.fileName} · found"
        is LinkState.Changed -> "${state.fileName} · Original changed since posting"
        is LinkState.Missing -> "${state.fileName} · Original not on this computer"
        LinkState.NoLink -> "none linked: the gallery's copy is all there is"
        LinkState.Checking -> "checking…"
    }

    // The small note under a link heading: what is true right now and what remains.
    fun linkNote(
        entry: GalleryEntry,
        state: LinkState,
        deepZoomEnabled: Boolean?,
        keepCopy: Boolean,
    ): String? {
        // Without a linked original there is no note, whatever the state.
        val link = entry.original ?: return null
        val originalSize = "${link.width} × ${link.height}"
        return when (state) {
            is LinkState.Changed -> if (state.sizeMatches)
                "Its content changed: the map keeps the copy. Rebuild the copy from it, " +
                    "or relink the original you posted."
            else
                "It is no longer $originalSize, so its sky position no longer fits: " +
                    "relink the $originalSize original, or post it as a new image."
            is LinkState.Missing -> when {
                // A kept copy takes precedence over the deep-zoom state.
                keepCopy -> "Using the copy kept in the gallery."
                deepZoomEnabled == true -> "Deep zoom works; Rebuild copy needs the original."
                deepZoomEnabled == false ->
                    "Deep zoom needs the original, which is not on this computer."
                else -> "Drive offline or file moved: Relink takes only a $originalSize image."
            }
            else -> null
        }
    }

    // True unless the original is missing while deep zoom or the kept copy can still serve.
    fun needsRelink(
        state: LinkState,
        deepZoomEnabled: Boolean?,
        keepCopy: Boolean,
    ): Boolean = state !is LinkState.Missing || deepZoomEnabled != true && !keepCopy

    // The deep-zoom preparation line; null when there is nothing to prepare.
    fun deepZoomPreparation(missing: Int): String? = when {
        // Zero and negative counts both mean nothing to prepare.
        missing <= 0 -> null
        missing == 1 -> "Preparing deep zoom for 1 image."
        else -> "Preparing deep zoom for $missing images."
    }

    // The tile progress line: percent only once the tile count is known.
    fun tileProgress(state: TileState?): String? = when (state) {
        is TileState.Building -> if (state.total > 0)
            "Building tiles from the original · ${100L * state.done / state.total} %"
        else "Building tiles from the original"
        TileState.Fetching -> "Fetching tiles from the gallery"
        TileState.Ready -> "Deep zoom: tiles ready"
        is TileState.Unavailable -> "Deep zoom unavailable: ${state.reason}"
        else -> null
    }

    // The status of the first solve job, running or queued; null when there is none.
    fun solveStatus(tasks: List<PendingSummary>): String? {
        val task = tasks.firstOrNull() ?: return null
        // This when has no else, so a new SolveStage needs its own branch here. Only the first job
        // in the list is described.
        return when (task.stage) {
            SolveStage.POST -> if (task.running) "Posting…" else "Waiting to post"
            SolveStage.ASTAP -> if (task.running) "ASTAP solving…" else "ASTAP queued"
            SolveStage.PIXINSIGHT -> if (task.running)
                "PixInsight solving offline (up to a few minutes)…" else "PixInsight queued"
            SolveStage.ONLINE -> if (task.running)
                "Solving online at astrometry.net (1–5 min)…" else "Online solve: waiting its turn"
        }
    }

    // The line for a solve offer, naming the engine whose result is offered.
    fun solveOfferText(offer: SolveOffer): String = when (offer) {
        is SolveOffer.ProjectMaster ->
            "ASTAP solved the linked project's master: its scale and rotation leave only a shift to place by hand."
        is SolveOffer.Suggested -> when (offer.source) {
            "online" -> "astrometry.net placed this image. Use it?"
            "pixinsight" -> "PixInsight placed this image. Use it?"
            "linear-master" -> "ASTAP placed this image from its project's master. Use it?"
            else -> "ASTAP placed this image. Use it?"
        }
    }

    // The removal prompts name the image, and the notes say what is and is not touched.
    fun removePrompt(entry: GalleryEntry): String =
        "Remove \"${entry.name}\" from the gallery?"

    fun deletePrompt(entry: GalleryEntry): String {
        val original = entry.original?.let { "Your original is not touched: ${it.path}" }
            ?: "There is no linked original."
        return "Deletes this entry, its display copy and thumbnail. $original"
    }

    // The online-solve prompt.
    fun solvePrompt(entry: GalleryEntry): String = "Solve \"${entry.name}\" online?"

    // What the online solve sends: the gallery copy, never the original, and which hints ride along.
    fun uploadNotice(entry: GalleryEntry): String {
        // The scale wording follows scaleSource while the position wording follows
        // centerSource. A scale can come from the placement while the position comes from a hint, or
        // the other way round.
        val resolved = HintResolver.resolve(entry)
        val hints = buildList {
            resolved.scale?.let {
                add(if (resolved.scaleSource == HintKind.PLACEMENT)
                    "its scale from its current placement (${ImageSetup.formatNumber(it)}″/px)"
                else "its scale hint (${ImageSetup.formatNumber(it)}″/px)")
            }
            resolved.center?.let { (ra, dec) ->
                add(when (resolved.centerSource) {
                    HintKind.PLACEMENT ->
                        "its position from its current placement (${formatHms(ra)} ${formatDec(dec)})"
                    HintKind.OBJECT ->
                        "its position hint (near ${resolved.objectName})"
                    else -> "its position hint (${formatHms(ra)} ${formatDec(dec)})"
                })
            }
        }
        // With no hint, the text states a blind solve. Otherwise every hint is joined with "and".
        val sent = if (hints.isEmpty()) " with no hints (a blind solve, which can take longer)"
        else ", with ${hints.joinToString(" and ")}"
        return "Uploads a 2000-pixel version of this image's gallery copy to astrometry.net" +
            "$sent; your original is never uploaded. Marked private, no commercial use, no " +
            "modifications. Takes 1–5 minutes, in the background. NightFront asks every time."
    }

    // The refuse-rather-than-stretch message for a file with different dimensions.
    fun sizeMismatch(width: Int, height: Int, entry: GalleryEntry): String {
        // The expected size is the linked original's when there is one, else the gallery entry's
        // own.
        val expected = entry.original?.let { "${it.width} × ${it.height}" }
            ?: "${entry.width} × ${entry.height}"
        return "That image is $width × $height, not $expected: post it as a new image instead."
    }

    // Failure and miss lines for posting.
    fun notDone(name: String): String = "Not done: $name"

    fun notPosted(name: String, reason: String): String = "Not posted: $name: $reason"

    /**
     * A null or blank reason is replaced by a generic one so the line never ends in an empty
     * reason.
     */
    fun postFailed(name: String, reason: String?): String =
        notPosted(name, reason?.ifBlank { null } ?: "the post failed")

    fun simbadMiss(name: String, candidates: List<String>): String =
        "$name: SIMBAD did not find ${candidates.joinToString(", ")}; the image needs a position to be placed"

    // The SIMBAD miss lines for an outcome: a failure's candidates under the image's name, or
    // the fallback's candidates, if any, under the fallback name.
    fun outcomeMessages(name: String, fallbackName: String, outcome: Outcome): List<String> =
        when (val status = outcome.status) {
            is Failure.Failed -> listOf(simbadMiss(name, status.candidates))
            is Failure.Fallback -> if (outcome.candidates.isEmpty()) emptyList()
            else listOf(simbadMiss(fallbackName, outcome.candidates))
        }

    fun couldNotOpen(name: String, reason: String): String = notDone("could not open $name ($reason)")

    fun notFound(input: String): String = "$input was not found."

    fun cannotReadSize(name: String): String = "Could not read the size of $name."
}
