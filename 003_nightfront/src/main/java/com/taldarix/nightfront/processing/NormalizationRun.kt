package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Inputs of one normalization run: its frames, the reference among them, the
 * output locations and the settings it runs under.
 */
data class NormalizationRun(
    val frames: List<Path>,
    val referenceFrame: Path,
    val outputDirectory: Path,
    val resultPath: Path,
    val settings: StackingSettings,
)
