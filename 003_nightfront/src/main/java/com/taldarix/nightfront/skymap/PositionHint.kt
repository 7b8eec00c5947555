package com.taldarix.nightfront.skymap

/** A solve's position hint: the centre (RA°, Dec°), where it came from, the object's name when an object gave it, the scale
 *  (″/px of the original, null when none was supplied), and where the scale came from. */
class PositionHint(
    val center: Pair<Double, Double>?,
    val centerSource: HintKind?,
    val objectName: String?,
    val scale: Double?,
    val scaleSource: HintKind?,
)
