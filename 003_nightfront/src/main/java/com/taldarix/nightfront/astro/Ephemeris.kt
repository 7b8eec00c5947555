package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.Location
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** An equatorial position in degrees, with the distance (AU for the Sun, km for the Moon). */
data class SkyPosition(val raDeg: Double, val decDeg: Double, val distance: Double)

/**
 * Low-precision positions and altitudes: the Sun by the Astronomical Almanac's series (~0.01°),
 * the Moon by a truncated Meeus ch. 47 series (~0.3°); times in epoch seconds (UTC), angles in degrees.
 */
object Ephemeris {
    private const val RAD = PI / 180.0

    fun julianDay(epochSec: Long): Double = epochSec / 86400.0 + 2440587.5

    private fun obliquity(n: Double) = 23.439 - 0.0000004 * n

    private fun toEquatorial(lambda: Double, beta: Double, eps: Double, distance: Double): SkyPosition {
        val l = lambda * RAD
        val b = beta * RAD
        val e = eps * RAD
        val ra = atan2(sin(l) * cos(e) - tan(b) * sin(e), cos(l)) / RAD
        val dec = asin(sin(b) * cos(e) + cos(b) * sin(e) * sin(l)) / RAD
        return SkyPosition(ra.mod(360.0), dec, distance)
    }

    /** The Sun's ecliptic longitude (deg) and distance (AU). */
    internal fun sunEcliptic(epochSec: Long): Pair<Double, Double> {
        val n = julianDay(epochSec) - 2451545.0
        val l = 280.460 + 0.9856474 * n
        val g = (357.528 + 0.9856003 * n) * RAD
        val lambda = l + 1.915 * sin(g) + 0.020 * sin(2 * g)
        return lambda.mod(360.0) to 1.00014 - 0.01671 * cos(g) - 0.00014 * cos(2 * g)
    }

    fun sun(epochSec: Long): SkyPosition {
        val (lambda, r) = sunEcliptic(epochSec)
        return toEquatorial(lambda, 0.0, obliquity(julianDay(epochSec) - 2451545.0), r)
    }

    /** The Moon's ecliptic longitude, latitude (deg) and distance (km). */
    internal fun moonEcliptic(epochSec: Long): Triple<Double, Double, Double> {
        val t = (julianDay(epochSec) - 2451545.0) / 36525.0
        val lp = 218.3164477 + 481267.88123421 * t
        val d = (297.8501921 + 445267.1114034 * t) * RAD
        val m = (357.5291092 + 35999.0502909 * t) * RAD
        val mp = (134.9633964 + 477198.8675055 * t) * RAD
        val f = (93.2720950 + 483202.0175233 * t) * RAD
        val lambda = lp + 6.289 * sin(mp) + 1.274 * sin(2 * d - mp) + 0.658 * sin(2 * d) +
            0.214 * sin(2 * mp) - 0.186 * sin(m) - 0.114 * sin(2 * f) + 0.059 * sin(2 * d - 2 * mp) +
            0.057 * sin(2 * d - m - mp) + 0.053 * sin(2 * d + mp) + 0.046 * sin(2 * d - m) -
            0.041 * sin(m - mp) - 0.035 * sin(d) - 0.030 * sin(m + mp)
        val beta = 5.128 * sin(f) + 0.281 * sin(mp + f) + 0.278 * sin(mp - f) + 0.173 * sin(2 * d - f) +
            0.055 * sin(2 * d - mp + f) + 0.046 * sin(2 * d - mp - f) + 0.033 * sin(2 * d + f) + 0.017 * sin(2 * mp + f)
        val distance = 385001.0 - 20905.0 * cos(mp) - 3699.0 * cos(2 * d - mp) - 2956.0 * cos(2 * d) - 570.0 * cos(2 * mp)
        return Triple(lambda.mod(360.0), beta, distance)
    }

    fun moon(epochSec: Long): SkyPosition {
        val (lambda, beta, distance) = moonEcliptic(epochSec)
        return toEquatorial(lambda, beta, obliquity(julianDay(epochSec) - 2451545.0), distance)
    }

    /** Lit fraction of the Moon (0..1) and whether it is waxing. */
    fun moonPhase(epochSec: Long): Pair<Double, Boolean> {
        val (moonLambda, beta, _) = moonEcliptic(epochSec)
        val elongation = (moonLambda - sunEcliptic(epochSec).first).mod(360.0)
        val cosPsi = cos(beta * RAD) * cos(elongation * RAD)
        return (1 - cosPsi) / 2 to (elongation < 180.0)
    }

    /** Greenwich mean sidereal time in degrees. */
    fun siderealDeg(epochSec: Long): Double = (280.46061837 + 360.98564736629 * (julianDay(epochSec) - 2451545.0)).mod(360.0)

    /** Altitude and azimuth (from north through east) of RA/Dec seen from [location]. */
    fun horizontal(raDeg: Double, decDeg: Double, location: Location, epochSec: Long): Pair<Double, Double> {
        val h = (siderealDeg(epochSec) + location.longitude - raDeg) * RAD
        val phi = location.latitude * RAD
        val dec = decDeg * RAD
        val alt = asin(sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(h))
        val az = atan2(sin(h), cos(h) * sin(phi) - tan(dec) * cos(phi)) / RAD + 180.0
        return alt / RAD to az.mod(360.0)
    }

    fun altitude(raDeg: Double, decDeg: Double, location: Location, epochSec: Long): Double =
        horizontal(raDeg, decDeg, location, epochSec).first

    fun sunAltitude(location: Location, epochSec: Long): Double =
        sun(epochSec).let { altitude(it.raDeg, it.decDeg, location, epochSec) }

    /** The Moon's topocentric altitude: the geocentric one lowered by its parallax. */
    fun moonAltitude(location: Location, epochSec: Long): Double {
        val moon = moon(epochSec)
        val alt = altitude(moon.raDeg, moon.decDeg, location, epochSec)
        return alt - asin(6378.14 / moon.distance) / RAD * cos(alt * RAD)
    }

    /** Angular distance between two RA/Dec positions, degrees. */
    fun separation(ra1: Double, dec1: Double, ra2: Double, dec2: Double): Double {
        val a = sin((dec2 - dec1) * RAD / 2)
        val b = sin((ra2 - ra1) * RAD / 2)
        val h = a * a + cos(dec1 * RAD) * cos(dec2 * RAD) * b * b
        return 2 * asin(sqrt(h.coerceIn(0.0, 1.0))) / RAD
    }
}
