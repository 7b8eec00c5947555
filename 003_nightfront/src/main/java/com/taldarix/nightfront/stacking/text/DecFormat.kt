package com.taldarix.nightfront.stacking.text

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/** Declination text, signed: "+12° 34′ 56″". */
object DecFormat {
    fun format(degrees: Double): String {
        val seconds = (abs(degrees) * 3600.0).roundToLong()
        val sign = if (degrees < 0 && seconds > 0) "−" else "+"
        return String.format(Locale.ROOT, "%s%d° %02d′ %02d″", sign, seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}

/** A signed angle in degrees, such as a pin residual: "+0.0012°". */
object SignedDegrees {
    fun format(value: Double): String = String.format(Locale.ROOT, "%+.4f°", value)
}
