package com.taldarix.nightfront.skymap

/** A star's position in the image and in the sky. */
data class StarPin(
    val imageX: Double,
    val imageY: Double,
    val raDeg: Double,
    val decDeg: Double
)
