/*
 * Computes a comet's or asteroid's geocentric RA, Dec and distance from its orbital elements.
 * position picks Kepler's equation for the elliptic, hyperbolic or near-parabolic case by
 * eccentricity to get true anomaly and solar distance. It then turns that point into heliocentric
 * ecliptic coordinates, adds the Sun's geocentric vector from Ephemeris.sunEcliptic and tilts the
 * sum onto the equator.
 */
package com.taldarix.nightfront.astro

import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.asinh
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.math.tanh

/**
 * Heliocentric orbital elements of a comet or asteroid (J2000 ecliptic, degrees): perihelion time
 * (Julian day), perihelion distance (AU), eccentricity, inclination, node, argument of perihelion.
 */
@Serializable
data class Orbit(
    val perihelionJd: Double,
    val perihelionAu: Double,
    val eccentricity: Double,
    val inclination: Double,
    val node: Double,
    val argPerihelion: Double,
) {
    /** Geocentric RA/Dec (degrees) at [epochSec], by Keplerian motion plus the Earth's position. */
    fun position(epochSec: Long): SkyPosition {
        val k = 0.01720209895
        val dt = Ephemeris.julianDay(epochSec) - perihelionJd
        val q = perihelionAu
        val e = eccentricity
        val (nu, r) = when {
            e < 0.999 -> {
                val a = q / (1 - e)
                // Mean anomaly in radians; dt is in days and negative before perihelion.
                val m = k * dt / (a * sqrt(a))
                var ecc = m
                // Newton's method from M runs a fixed 50 steps with no convergence test.
                repeat(50) { ecc -= (ecc - e * sin(ecc) - m) / (1 - e * cos(ecc)) }
                // Half-angle formula; with e = 0, ecc = m gives nu = m and r = a.
                2 * atan(sqrt((1 + e) / (1 - e)) * tan(ecc / 2)) to a * (1 - e * cos(ecc))
            }
            e > 1.001 -> {
                val a = q / (e - 1)
                val m = k * dt / (a * sqrt(a))
                var h = asinh(m / e)
                repeat(50) { h -= (e * sinh(h) - h - m) / (e * cosh(h) - 1) }
                2 * atan(sqrt((e + 1) / (e - 1)) * tanh(h / 2)) to a * (e * cosh(h) - 1)
            }
            else -> {
                // Barker's equation for a near-parabolic orbit.
                val w = 3 * k * dt / sqrt(2 * q * q * q)
                // s is tan(nu/2); at perihelion w = 0, so y = 1, s = 0, nu = 0 and r = q.
                val y = cbrt(w / 2 + sqrt(w * w / 4 + 1))
                val s = y - 1 / y
                2 * atan(s) to q * (1 + s * s)
            }
        }
        val rad = PI / 180
        val u = nu + argPerihelion * rad
        val o = node * rad
        val i = inclination * rad
        // Argument of latitude u, node and inclination rotate the orbital-plane point into
        // ecliptic axes.
        val x = r * (cos(o) * cos(u) - sin(o) * sin(u) * cos(i))
        val y = r * (sin(o) * cos(u) + cos(o) * sin(u) * cos(i))
        val z = r * sin(u) * sin(i)
        // The Earth is opposite the Sun seen from it.
        val (sunLon, sunR) = Ephemeris.sunEcliptic(epochSec)
        val gx = x + sunR * cos(sunLon * rad)
        val gy = y + sunR * sin(sunLon * rad)
        // A fixed obliquity here, unlike Ephemeris's time-dependent one.
        val eps = 23.4392911 * rad
        val ex = gx
        val ey = gy * cos(eps) - z * sin(eps)
        val ez = gy * sin(eps) + z * cos(eps)
        val dist = sqrt(ex * ex + ey * ey + ez * ez)
        // dist is in AU.
        return SkyPosition((atan2(ey, ex) / rad).mod(360.0), asin(ez / dist) / rad, dist)
    }
}
