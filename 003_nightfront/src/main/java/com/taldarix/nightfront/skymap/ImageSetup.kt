package com.taldarix.nightfront.skymap

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.round
import kotlin.math.sign

/**
 * Image-setup helpers: reading header values, resolving the image scale,
 * dates, coordinate entry (HMS/DMS or decimal), and SolveRequest assembly.
 */
object ImageSetup {

    /**
     * arcsec/px from focal length (mm), pixel size (µm), binning, and a
     * drizzle divisor: binning enlarges the pixel, drizzle divides it.
     * Null for non-positive or non-finite inputs, or a result that is not
     * finite and positive.
     */
    fun pixelScale(
        focalLengthMm: Double?,
        pixelSizeUm: Double?,
        binning: Int,
        drizzle: Double,
    ): Double? {
        val fl = focalLengthMm?.takeIf { it.isFinite() && it > 0.0 } ?: return null
        val ps = pixelSizeUm?.takeIf { it.isFinite() && it > 0.0 } ?: return null
        if (binning < 1 || !drizzle.isFinite() || drizzle <= 0.0) return null
        // 206.265 is arcseconds per radian (206,265) scaled by µm per mm (1/1000). Example: 3.76
        // µm, bin 1, drizzle 1 and 1000 mm give about 0.776″/px; bin 2 doubles this and drizzle 2
        // halves it.
        val scale = 206.265 * ps * binning / fl / drizzle
        return scale.takeIf { it.isFinite() && it > 0.0 }
    }

    /**
     * Reads the images in [files] (by default the listing of [path]) whose
     * header size matches [width] x [height]: FITS and XISF by NAXIS1/NAXIS2,
     * a .wcs file by its own size when it declares one. Returns the first
     * whose WCS matches the frame, else the first that matched at all, else
     * null.
     */
    fun findMatchingImage(
        path: Path,
        width: Int,
        height: Int,
        files: List<Path>? = null,
    ): ImageMetadata? {
        var fallback: ImageMetadata? = null
        // An explicit files list replaces the directory listing; path is then unused.
        for (file in files ?: SkyResolver.listImages(path)) {
            if (!Files.isRegularFile(file)) continue
            // The extension is lowercased, so ".FITS" is read; a name without a dot gives "".
            val ext = file.fileName.toString().substringAfterLast('.', "").lowercase()
            val onDisk = when (ext) {
                "fit", "fts" -> ImageHeaders.readFits(file)
                "wcs" -> ImageHeaders.readWcsFile(file)
                "fits" -> ImageHeaders.readFits(file)
                "xisf" -> ImageHeaders.readXisf(file)
                else -> null
            } ?: continue
            if (ext == "wcs") {
                val size = ImageHeaders.wcsSize(onDisk)
                // A .wcs file that declares no size is not filtered out here.
                if (size != null && size != width to height) continue
            } else {
                val diskW = onDisk["NAXIS1"]?.let { ImageHeaders.parseDouble(it) }?.toInt()
                val diskH = onDisk["NAXIS2"]?.let { ImageHeaders.parseDouble(it) }?.toInt()
                // NAXIS values are parsed as doubles and truncated, so "4000.0" still matches
                // 4000.
                if (diskW != width || diskH != height) continue
            }
            val read = when (ext) {
                "xisf" -> ImageHeaders.readXisfImage(file, ImageRowOrder.BOTTOM_UP, width, height)
                "wcs" -> ImageHeaders.readWcsImage(file, width, height)
                else -> ImageHeaders.readFitsImage(file, ImageRowOrder.BOTTOM_UP, width, height)
            }
            val wcsMatches = read is ReadResult.Success &&
                read.wcs.width == width && read.wcs.height == height
            var imageMetadata = ImageSetup.readHeader(file, onDisk, wcsMatches)
            // A .wcs file whose read gives nothing is read again top-down; a
            // matching size lends the header its center and scale.
            if (ext == "wcs" && read == null) {
                val oriented = ImageHeaders.readWcsImageOrdered(
                    file, ImageRowOrder.TOP_DOWN, width, height)
                if (oriented is ReadResult.Success &&
                    oriented.wcs.width == width && oriented.wcs.height == height) {
                    imageMetadata = applyWcsCenter(imageMetadata, oriented.wcs)
                }
            }
            // Files are taken in listing order: the first with its own WCS returns at once,
            // otherwise the first size match is kept.
            if (imageMetadata.hasWcs) return imageMetadata
            if (fallback == null) fallback = imageMetadata
        }
        return fallback
    }

    /**
     * Reads [path]'s header [map] into [ImageMetadata]: the pointing from
     * RA/DEC, else from OBJCTRA (hours) and OBJCTDEC; the DATE-OBS date;
     * FOCALLEN, XPIXSZ and XBINNING. [wcsCoversSensor] tells whether the
     * file's WCS matches the frame.
     */
    fun readHeader(
        path: Path,
        map: Map<String, String>,
        wcsCoversSensor: Boolean,
    ): ImageMetadata {
        var ra = lookupNumber(map, "RA")?.takeIf { it in 0.0..360.0 }
        var dec = lookupNumber(map, "DEC")?.takeIf { it in -90.0..90.0 }
        // RA and DEC are taken as a pair. If either is missing or out of range, both come from
        // OBJCTRA/OBJCTDEC or both stay null.
        if (ra == null || dec == null) {
            val hoursRa = map["OBJCTRA"]?.let { ImageSetup.parseSexagesimal(it) }
            val degDec = map["OBJCTDEC"]?.let { ImageSetup.parseSexagesimal(it) }
            if (hoursRa != null && degDec != null && hoursRa in 0.0..24.0 && degDec in -90.0..90.0) {
                // OBJCTRA is in hours; 5.588 h × 15 = 83.82°.
                ra = hoursRa * 15.0
                dec = degDec
            } else {
                // A lone valid RA is dropped so a half pointing is never kept.
                ra = null
                dec = null
            }
        }
        // Only the leading yyyy-mm-dd of DATE-OBS is kept, and only when it
        // parses as a date.
        val date = map["DATE-OBS"]?.take(10)
            ?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess }
        val focal = lookupNumber(map, "FOCALLEN")?.takeIf { it > 0 }
        val pixel = lookupNumber(map, "XPIXSZ")?.takeIf { it > 0 }
        // A fractional XBINNING is truncated, so 2.7 gives 2.
        val binning = lookupNumber(map, "XBINNING")?.toInt()?.takeIf { it >= 1 }
        return ImageMetadata(
            path, wcsCoversSensor, ra, dec, focal, pixel, binning, date,
        )
    }

    /**
     * Fills [image]'s missing pointing from [wcs]'s center and takes [wcs]'s
     * scale as the image's plate-solution scale.
     */
    private fun applyWcsCenter(
        image: ImageMetadata,
        wcs: TanWcs,
    ): ImageMetadata {
        // A center is computed only when ra or dec is missing, so a header pointing always wins.
        // (w+1)/2 is the middle of the frame in 1-based pixels; width 4000 gives 2000.5.
        val center = if (image.ra == null || image.dec == null) {
            wcs.pixelToSky((wcs.width + 1) / 2.0, (wcs.height + 1) / 2.0)
        } else {
            null
        }
        return image.copy(
            ra = center?.ra ?: image.ra,
            dec = center?.dec ?: image.dec,
            wcsScale = wcs.scale.takeIf { it.isFinite() && it > 0 },
        )
    }

    /** Maps unit marks and colons to spaces and the Unicode minus to '-'. */
    private fun normalizeSexagesimal(text: String): String {
        // Converting the Unicode minus lets "−5 23 28" parse as negative.
        val folded = text.trim().replace('\u2212', '-') // Unicode MINUS sign
        // "5h35m17s" becomes "5 35 17 ", which parseSexagesimal then splits.
        return folded.replace(Regex("[hHmMsSdD°′″:]"), " ")
    }

    /** RA hours in HMS or decimal text → degrees; a sign or a value outside [0, 24) is rejected. */
    fun parseRaHours(text: String): Double? {
        val hours = parseSexagesimal(normalizeSexagesimal(text)) ?: return null
        // The sign is checked on the raw text because "-0" parses to -0.0, and -0.0 >= 0.0 is
        // true. Written as !(...), the range test also rejects NaN.
        val hasSign = text.trimStart().startsWith("-")
        if (hasSign || !(hours >= 0.0 && hours < 24.0)) return null
        return hours * 15.0
    }

    /** Dec in DMS or decimal text → degrees, null outside [-90, 90]. */
    fun parseDec(text: String): Double? =
        parseSexagesimal(normalizeSexagesimal(text))?.takeIf { it in -90.0..90.0 }

    /**
     * Coordinate form pair → degrees pair, appending plain errors. Null +
     * no errors means BOTH fields are empty. Partial or malformed entries →
     * null + errors.
     */
    fun parseCoordinates(
        raText: String,
        decText: String,
        errors: MutableList<String>,
    ): Pair<Double, Double>? {
        val rawRa = raText.trim()
        val rawDec = decText.trim()
        when {
            // Two empty fields is the one case that gives null with no error.
            rawRa.isEmpty() && rawDec.isEmpty() -> return null
            rawRa.isEmpty() || rawDec.isEmpty() -> {
                errors += "Give both RA and Dec, or neither."
                return null
            }
        }
        val ra = parseRaHours(rawRa)
        val dec = parseDec(rawDec)
        // Both messages can be added in one call, so the form can show every bad field at once.
        if (ra == null) errors += "RA must be hours from 0 to 24, like 5 35 17 or 5.588."
        if (dec == null) errors += "Dec must be degrees from -90 to 90, like -5 23 28 or -5.39."
        if (ra == null || dec == null) return null
        return ra to dec
    }

    // RA degrees as "H MM SS.ss", wrapped into [0h, 24h); rounding to
    // centiseconds carries through minutes and hours.
    fun formatRa(degrees: Double): String {
        var r = degrees % 360.0
        // Kotlin's % keeps the dividend's sign, so -30 % 360 is -30 and adding 360 gives 330.
        // Since -0.0 == 0.0, negative zero is left alone.
        r += if (r != 0.0 && r.sign != 360.0.sign) 360.0 else 0.0
        // Rounds to whole centiseconds of time before splitting, then wraps modulo 24 h, so a
        // carry into the hour cannot give "24 00 00.00". For example, 359.99999° is 23.9999993 h,
        // which rounds to 8,640,000 cs and wraps to "0 00 00.00".
        val csec = Math.round(r / 15.0 * 3600.0 * 100.0)
            .mod(24L * 60 * 60 * 100)
        return "%d %02d %05.2f".format(
            Locale.ROOT,
            csec / (3600 * 100),
            (csec / 6000) % 60,
            (csec % 6000) / 100.0,
        )
    }

    /**
     * Dec degrees as "D MM SS.ss". Unlike RA, the value is neither wrapped nor clamped.
     */
    fun formatDec(degrees: Double): String {
        val csec = Math.round(kotlin.math.abs(degrees) * 3600.0 * 100.0)
        // No minus sign is written when the value rounds to zero, so -0.000001 prints as "0 00
        // 00.00". Example: -5.39 gives 1,940,400 cs, which prints as "-5 23 24.00".
        val sign = if (degrees < 0 && csec > 0) "-" else ""
        return "%s%d %02d %05.2f".format(
            Locale.ROOT,
            sign,
            csec / (3600 * 100),
            (csec / 6000) % 60,
            (csec % 6000) / 100.0,
        )
    }

    /**
     * Lenient sexagesimal: 1–3 segments split on whitespace or ':', each a
     * plain number, sign taken from the start of the text.
     */
    fun parseSexagesimal(text: String): Double? {
        val s = text.trim().replace('\'', ' ').replace('"', ' ')
        if (s.isEmpty()) return null
        // The leading sign negates the whole sum. "-5 23 28" is -(5 + 23/60 + 28/3600), about
        // -5.3911.
        val negative = s.startsWith("-")
        val parts = s.trimStart('+', '-').split(Regex("[\\s:]+")).filter(String::isNotEmpty)
        if (parts.isEmpty() || parts.size > 3) return null
        // The return inside map's inline lambda leaves parseSexagesimal, so one unparsable segment
        // makes the whole result null.
        val segments = parts.map { ImageHeaders.parseDouble(it) ?: return null }
        var value = 0.0
        var divisor = 1.0
        for (segment in segments) {
            value += segment / divisor
            divisor *= 60.0
        }
        return if (negative) -value else value
    }

    /**
     * Whole numbers without decimals, else up to three decimals with
     * trailing zeros dropped, always in the invariant locale.
     */
    fun formatNumber(value: Double): String = when {
        // Values within 1e-9 of a whole number print as an integer. Otherwise "%.3f" is trimmed,
        // e.g. 1.5 gives "1.5" and 2.0004 gives "2.000", then "2".
        kotlin.math.abs(value - round(value)) < 1e-9 -> round(value).toLong().toString()
        else -> "%.3f".format(Locale.ROOT, value).trimEnd('0').trimEnd('.')
    }

    /** One error for each given date that does not parse as yyyy-mm-dd. */
    fun validateDates(from: String?, to: String?): List<String> =
        listOf("Captured from" to from, "Captured to" to to).mapNotNull { (label, text) ->
            if (text == null) {
                null
            } else {
                try {
                    // Parses strict ISO yyyy-mm-dd, so an impossible date such as 2026-02-30 is
                    // reported.
                    LocalDate.parse(text)
                    null
                } catch (e: DateTimeParseException) {
                    "$label must be a date like 2026-08-30."
                }
            }
        }

    /**
     * The image scale, tagged with where it came from: a typed scale, typed
     * optics, the imaging system's optics, then the file header. Problems
     * with the typed values go to [errors].
     */
    fun resolveScale(
        input: ObservationInput,
        image: ImageMetadata?,
        errors: MutableList<String>,
    ): ScaleEstimate {
        val typedScale = parseNumber(input.scaleText, "Image scale (″/px)", errors)
        val typedFocal = parseNumber(input.focalLengthText, "Focal length (mm)", errors)
        val typedPixel = parseNumber(input.pixelSizeText, "Pixel size (µm)", errors)
        val typedBinning = parseNumber(input.binningText, "Binning", errors)
        val typedDrizzle = parseNumber(input.drizzleText, "Drizzle", errors)
        if (typedBinning != null && (typedBinning < 1 || typedBinning != round(typedBinning))) {
            errors += "Binning must be a whole number, 1 or more."
        }
        if (typedDrizzle != null && typedDrizzle <= 0) errors += "Drizzle must be more than 0."
        // Invalid typed binning or drizzle is reported above but falls back to 1, so a scale can
        // still be returned alongside errors.
        val binning = (typedBinning?.takeIf { it >= 1 && it == round(it) } ?: 1.0).toInt()
        val drizzle = typedDrizzle?.takeIf { it > 0 } ?: 1.0

        // A non-positive typed scale is reported and falls through to the optics sources.
        if (typedScale != null) {
            if (typedScale > 0) {
                return ScaleEstimate(typedScale, ScaleSource.TYPED_SCALE,
                    "typed: ${formatNumber(typedScale)}″/px")
            }
            errors += "Image scale must be more than 0."
        }
        // Optics are used only when both focal length and pixel size are typed; a single one is
        // silently ignored.
        if (typedFocal != null && typedPixel != null) {
            val typedValue = pixelScale(typedFocal, typedPixel, binning, drizzle)
            if (typedValue != null) {
                return ScaleEstimate(
                    typedValue, ScaleSource.TYPED_OPTICS,
                    "from ${formatNumber(typedFocal)} mm, ${formatNumber(typedPixel)} µm" +
                        describeBinningDrizzle(binning, drizzle),
                )
            }
            errors += "Focal length and pixel size must both be more than 0."
        }
        val system = input.imagingSystem
        if (system != null) {
            val optics = system.optics
            // The system's binning applies only when none is typed and it exceeds 1. A typed 1
            // overrides the system default; drizzle works the same way.
            val usesSystemBinning = typedBinning == null && system.defaultBinning > 1
            val effectiveBinning =
                if (usesSystemBinning) system.defaultBinning else binning
            val usesSystemDrizzle =
                typedDrizzle == null && system.defaultDrizzle.isFinite() && system.defaultDrizzle > 1.0
            val effectiveDrizzle =
                if (usesSystemDrizzle)
                    system.defaultDrizzle
                else drizzle
            val systemValue = optics?.let {
                pixelScale(it.focalLengthMm, it.pixelSizeUm, effectiveBinning, effectiveDrizzle)
            }
            if (optics != null && systemValue != null) {
                // Names the system's binning and drizzle when they, rather
                // than typed values, were applied.
                val binPart = when {
                    !usesSystemBinning ->
                        if (binning != 1) ", bin $binning" else ""
                    system.colorCamera ->
                        ", ×$effectiveBinning resample (unless its lights are color)"
                    else -> ", ×$effectiveBinning resample"
                }
                val drizzlePart = if (usesSystemDrizzle)
                    ", ÷${formatNumber(effectiveDrizzle)} drizzle" else describeDrizzle(drizzle)
                return ScaleEstimate(
                    systemValue, ScaleSource.SYSTEM,
                    "from ${system.name}: ${formatNumber(optics.focalLengthMm)} mm, " +
                        formatNumber(optics.pixelSizeUm) + " µm" + binPart + drizzlePart,
                )
            }
            // A system without usable optics still falls back to the header scale before reporting
            // none.
            return image?.headerScale?.let { ScaleEstimate(it, ScaleSource.FILE_HEADER, describeScaleSource(image)) }
                ?: ScaleEstimate(
                    null, ScaleSource.NONE,
                    "${system.name} has no optics set (Imaging System page), so it gives no scale",
                )
        }
        return image?.headerScale?.let { ScaleEstimate(it, ScaleSource.FILE_HEADER, describeScaleSource(image)) }
            ?: ScaleEstimate(null, ScaleSource.NONE, "no scale yet")
    }

    /**
     * Describes where the header scale came from: the file's optics when
     * they give a scale, else its plate solution's scale.
     */
    private fun describeScaleSource(image: ImageMetadata): String =
        when {
            // With bin 1 and drizzle 1 this only tests that FOCALLEN and XPIXSZ are both positive
            // and finite.
            pixelScale(image.focalLength, image.pixelSize, 1, 1.0) != null ->
                "${image.path.fileName}: FOCALLEN ${formatNumber(image.focalLength ?: 0.0)} mm, " +
                    "XPIXSZ ${formatNumber(image.pixelSize ?: 0.0)} µm"
            image.wcsScale != null -> "${image.path.fileName}: its plate solution's scale"
            else -> "${image.path.fileName}: FOCALLEN ${formatNumber(image.focalLength ?: 0.0)} mm, " +
                "XPIXSZ ${formatNumber(image.pixelSize ?: 0.0)} µm"
        }

    private fun describeBinningDrizzle(binning: Int, drizzle: Double): String =
        (if (binning != 1) ", bin $binning" else "") + describeDrizzle(drizzle)

    private fun describeDrizzle(drizzle: Double): String =
        if (drizzle == 1.0) "" else ", drizzle ${formatNumber(drizzle)}"

    /**
     * Collects the form's values, with the image's header as fallback, into
     * a draft with its solve mode and errors.
     */
    fun buildCaptureDraft(
        input: ObservationInput,
        image: ImageMetadata?,
        defaultTarget: String,
    ): CaptureDraft {
        val errors = mutableListOf<String>()
        val scale = resolveScale(input, image, errors)
        val objectName = input.objectName.trim().takeIf(String::isNotEmpty)
        val targetName = input.target.trim().takeIf(String::isNotEmpty) ?: defaultTarget
        val entered = parseCoordinates(input.raText, input.decText, errors)
        // Typed coordinates win. With an object name and none typed there are
        // none; otherwise the pending coordinates, then the image header's.
        val coords = if (objectName != null) {
            entered
        } else {
            entered
                ?: input.pendingCoords
                ?: (image?.ra to image?.dec).takeIf { it.first != null && it.second != null }?.let {
                    it.first!! to it.second!!
                }
        }
        // Only the start date falls back to the header's DATE-OBS; the end date never does.
        val fromText = input.capturedFrom.trim().takeIf(String::isNotEmpty) ?: image?.dateString
        val toText = input.capturedTo.trim().takeIf(String::isNotEmpty)
        errors += validateDates(fromText, toText)

        val hasTarget = objectName != null || coords != null
        val hasScale = scale.value != null
        val mode = when {
            // A file with its own WCS is OWN_WCS whatever the target or scale.
            image?.hasWcs == true -> SolveMode.OWN_WCS
            hasTarget && hasScale -> SolveMode.ASTAP
            hasTarget -> SolveMode.NEEDS_SCALE
            hasScale -> SolveMode.NEEDS_POSITION
            else -> SolveMode.NEEDS_BOTH
        }
        val notes = input.notes.trim().takeIf(String::isNotEmpty)
        return CaptureDraft(
            targetName = targetName,
            objectName = objectName,
            notes = notes,
            system = input.imagingSystem?.key,
            label = input.label,
            tags = input.tags,
            scale = scale,
            coords = coords,
            coordsEntered = entered != null,
            dates = if (fromText == null && toText == null) {
                null
            } else {
                CaptureDates(fromText, toText)
            },
            mode = mode,
            errors = errors,
        )
    }

    /**
     * The SolveRequest for review / re-solve, rebuilt from the draft. An
     * image with its own WCS gets no position or scale hints.
     */
    fun buildRequest(
        path: Path,
        draft: CaptureDraft,
        image: ImageMetadata?,
        plateSolve: Boolean,
    ): SolveRequest {
        // OWN_WCS requests carry empty hints and never ask for WCS authority, even when plateSolve
        // is set.
        val ownWcs = draft.mode == SolveMode.OWN_WCS
        return SolveRequest(
            target = SolveTarget(
                filePath = path,
                targetName = draft.targetName,
                notes = draft.notes,
                imagingSystem = draft.system,
                pictureLabel = draft.label,
                dates = draft.dates,
                tags = draft.tags,
            ),
            objectNames = listOfNotNull(draft.objectName),
            hints = if (ownWcs) {
                SolveHints()
            } else {
                SolveHints(draft.coords?.first, draft.coords?.second, draft.scale.value)
            },
            imagePaths = image?.let { listOf(it.path) },
            wcsAuthority = plateSolve && !ownWcs,
        )
    }

    private fun parseNumber(text: String, what: String, errors: MutableList<String>): Double? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        // A comma is read as the decimal point ("3,76" gives 3.76). "NaN" and "Infinity" are
        // reported as not numbers.
        val value = trimmed.replace(',', '.').toDoubleOrNull()?.takeIf(Double::isFinite)
        if (value == null) errors += "$what is not a number: \"$trimmed\"."
        return value
    }

    /**
     * Non-finite header values are treated as absent.
     */
    private fun lookupNumber(map: Map<String, String>, key: String): Double? =
        map[key]?.let(ImageHeaders::parseDouble)?.takeIf(Double::isFinite)
}
