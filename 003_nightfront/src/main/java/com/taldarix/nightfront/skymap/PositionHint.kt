package com.taldarix.nightfront.skymap

/** A plate solve's result: a pixel position, the projection used, a name, the scale (null when none was supplied), and the projection
 *  used in the reverse direction. */
class PositionHint(
    val pixelCenter: Pair<Double, Double>?,
    val projection: HintKind?,
    val name: String?,
    val scale: Double?,
    reverseProjection: HintKind?,
) {
    /// The projection used in the reverse direction
    val reverseProjection: HintKind? = reverseProjection

    // The names the gallery's solve queue reads it by: (RA°, Dec°) and where each hint came from.
    val center: Pair<Double, Double>? get() = pixelCenter
    val centerSource: HintKind? get() = projection
    val objectName: String? get() = name
    val scaleSource: HintKind? get() = reverseProjection
}
