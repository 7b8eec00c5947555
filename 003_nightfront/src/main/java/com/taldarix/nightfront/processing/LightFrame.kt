package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/** The kind of an image frame, from its IMAGETYP; also the key a master is filed under. */
enum class CalibrationKey(val label: String) {
    LIGHT("light"),
    BIAS("bias"),
    DARK("dark"),
    FLAT("flat"),
    DARKFLAT("dark flat"),
}

/** The form of a frame's pixels: one channel, a colour filter array not yet debayered, or RGB. */
enum class FrameKind(val id: String, val label: String) {
    MONO("mono", "Mono"),
    CFA("cfa", "CFA"),
    RGB("rgb", "RGB");

    companion object {
        /** The kind stored as [name] (its id or enum name), null for an unknown name. */
        fun fromName(name: String): FrameKind? =
            entries.firstOrNull { it.id.equals(name, ignoreCase = true) || it.name.equals(name, ignoreCase = true) }
    }
}

/** Pixel size of an image. */
class ImageSize(private val width: Int, private val height: Int) {
    fun width(): Int = width

    fun height(): Int = height
}

/** The image file extensions the program reads, lowercase, without dot. */
object ImageFormats {
    val extensions: Set<String> = setOf("fits", "fit", "fts", "xisf")

    fun extensions(): Set<String> = extensions

    fun imageExtensions(): Set<String> = extensions
}

/** One scanned image frame with the header values the program uses. */
data class LightFrame(
    val path: Path,
    val type: CalibrationKey,
    /** IMAGETYP names a master (an integrated calibration frame). */
    val isMaster: Boolean,
    /** OBJECT, null when not stated. */
    val target: String?,
    val filter: String?,
    /** EXPTIME (or EXPOSURE) in seconds. */
    val exposure: Double?,
    val gain: Int?,
    val offset: Int?,
    val readoutMode: String?,
    /** XBINNING x YBINNING, e.g. "1x1"; null when not stated. */
    val binning: String?,
    /** DATE-OBS (UTC). */
    val dateObs: Instant?,
    val frameKind: FrameKind,
) {
    val id: String get() = path.toString()
    val objectName: String get() = target.orEmpty()
    val observedAt: Instant? get() = dateObs
    val date: Instant? get() = dateObs
    val isCalibration: Boolean get() = type != CalibrationKey.LIGHT

    /** What a blink row shows of the frame: filter, exposure and DATE-OBS. */
    val summary: String get() = listOfNotNull(filter, exposure?.let { "$it s" }, dateObs?.toString()).joinToString(" · ")

    /** Set aside by a blink: the frame lies in a `Rejected` folder. */
    val isRejected: Boolean get() = path.any { it.toString().equals("Rejected", ignoreCase = true) }
    val calibrationKey: CalibrationKey get() = type

    /** The unit's display label: OBJECT as the frame spells it. */
    val label: String? get() = target?.trim()?.takeIf(String::isNotEmpty)

    /** The emission line the FILTER names (Ha, OIII, SII), null for a broadband filter. */
    val narrowbandLine: String?
        get() = filter?.lowercase()?.replace(Regex("[^a-z0-9]"), "")?.let { f ->
            when {
                f.startsWith("ha") -> "Ha"
                f.startsWith("oiii") || f == "o3" -> "OIII"
                f.startsWith("sii") || f == "s2" -> "SII"
                else -> null
            }
        }

    /** Not covered by its night's stacked frames [covered]: undated, or its DATE-OBS millis not among them. */
    fun isPastCoverage(covered: Set<Long>): Boolean = dateObs?.toEpochMilli()?.let { it !in covered } ?: true
}

/** Builds a [LightFrame] from a header. */
object FrameReader {
    fun read(path: Path, header: FitsHeader): LightFrame {
        val imageType = header.text("IMAGETYP")?.uppercase().orEmpty()
        val xBin = header.int("XBINNING")
        return LightFrame(
            path = path,
            type = typeOf(imageType),
            isMaster = "MASTER" in imageType,
            target = header.text("OBJECT"),
            filter = header.text("FILTER"),
            exposure = header.double("EXPTIME") ?: header.double("EXPOSURE"),
            gain = header.int("GAIN"),
            offset = header.int("OFFSET"),
            readoutMode = header.text("READOUTM") ?: header.text("READMODE"),
            binning = xBin?.let { "${it}x${header.int("YBINNING") ?: it}" },
            dateObs = parseDateObs(header.text("DATE-OBS")),
            frameKind = when {
                (header.int("NAXIS") ?: 2) >= 3 && (header.int("NAXIS3") ?: 1) == 3 -> FrameKind.RGB
                header.text("BAYERPAT") != null -> FrameKind.CFA
                else -> FrameKind.MONO
            },
        )
    }

    private fun typeOf(imageType: String): CalibrationKey {
        val squeezed = imageType.replace(Regex("[^A-Z]"), "")
        return when {
            "DARKFLAT" in squeezed || "FLATDARK" in squeezed -> CalibrationKey.DARKFLAT
            "BIAS" in squeezed -> CalibrationKey.BIAS
            "DARK" in squeezed -> CalibrationKey.DARK
            "FLAT" in squeezed -> CalibrationKey.FLAT
            else -> CalibrationKey.LIGHT
        }
    }

    /** DATE-OBS as written by capture programs: UTC without a zone, with a zone, or a bare date. */
    fun parseDateObs(text: String?): Instant? {
        val value = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        runCatching { return Instant.parse(value) }
        runCatching { return OffsetDateTime.parse(value).toInstant() }
        runCatching { return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC) }
        return runCatching { LocalDate.parse(value).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
    }
}

/** The frame readers of the program: reads a frame of any supported image format. */
class FrameReaders(private val extensions: Set<String>) {
    /** The frame at [path], or null when it is no supported image or its header cannot be read. */
    fun read(path: Path): LightFrame? {
        if (path.fileName?.toString()?.substringAfterLast('.', "")?.lowercase() !in extensions) return null
        return when (val probe = FitsProbe.probe(path)) {
            is ProbeResult.Readable -> FrameReader.read(path, probe.header)
            is ProbeResult.Unreadable -> null
        }
    }

    companion object {
        private val shared = FrameReaders(ImageFormats.extensions)

        fun shared(): FrameReaders = shared
    }
}
