package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One star-alignment run: the frame paths, the reference frame,
 * where the run's output and result land, whether drizzle data
 * is generated, and the settings and capabilities it runs with.
 */
data class RegistrationRun(
    val frames: List<Path>,
    val referenceFrame: Path,
    val outputDirectory: Path,
    val resultPath: Path,
    val generateDrizzleData: Boolean,
    val settings: StackingSettings,
    val capabilities: RunCapabilities,
)
