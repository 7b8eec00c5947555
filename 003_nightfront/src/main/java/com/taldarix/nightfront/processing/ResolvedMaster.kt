package com.taldarix.nightfront.processing

/**
 * A master calibration ready for planning, with the settings
 * and sources it was resolved with.
 *
 * @property header A light-shaped frame for the scorer.
 * @property location Where the file lives.
 */
data class ResolvedMaster(
    val header: LightFrame,
    val location: MasterLocation,
    val gain: Int?,
    val offset: Int?,
    val readoutModeName: String?,
    val tempC: Int?,
    val exposureSec: Double?,
    val binning: String?,
    val filter: String?,
    val rotatorDeg: Double?,
    val sources: Map<String, SourceReference>,
) {
    /** The master's kind: its header-shaped frame's key. */
    val masterKind: CalibrationKey get() = header.calibrationKey
}
