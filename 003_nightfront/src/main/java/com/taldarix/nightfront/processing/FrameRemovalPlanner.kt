package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Plans the move of a rejected frame's original light into the rig's ignored folder.
 * The original is located among the scanned lights by the calibrated file's name; a
 * frame that cannot be traced back to a single original is refused.
 */
object FrameRemovalPlanner {

  /** A scanned light as the planner needs it: path, object name, night and DATE-OBS. */
  data class LightRef(
    val path: Path,
    val objectName: String?,
    val night: String? = null,
    val dateObs: Long? = null,
  )

  /** The project's night copies and held folders. */
  data class Nights(
    val copies: StagedFrameMover.CopyNights = StagedFrameMover.CopyNights.empty,
    val heldFolders: Set<String> = emptySet(),
  ) {
    companion object {
      val Empty = Nights()
    }
  }

  sealed interface RemovalOutcome {
    /** A definite removal: move [original] into [destination]. */
    data class Removal(
      val calibrated: Path?,
      val original: Path,
      val destination: Path,
    ) : RemovalOutcome

    /** A refusal: the case cannot be resolved safely. */
    data class Refused(
      val reason: String,
      val calibrated: Path? = null,
    ) : RemovalOutcome
  }

  /**
   * Resolves the original light for [verdict] from its calibrated path and plans the
   * move into [rejectFolder]. [dateObsOf] reads the calibrated frame's DATE-OBS.
   */
  fun planRemoval(
    verdict: FrameVerdict,
    lights: List<LightRef>,
    rejectFolder: String?,
    projectRoot: Path,
    alignByTarget: Boolean,
    policy: Nights,
    dateObsOf: (Path) -> Long?,
  ): RemovalOutcome {
    // Path.of throws on strings it cannot parse, so such a row is refused instead of failing the
    // whole plan; dateObsOf is then called only for a parsed path.
    val calibrated = runCatching { Path.of(verdict.calibratedPath) }.getOrNull()
      ?: return RemovalOutcome.Refused(
        "this row's calibrated path cannot be read as a file path",
      )
    return planRemovalForPath(
      calibrated = calibrated,
      lights = lights,
      rejectFolder = rejectFolder,
      projectRoot = projectRoot,
      alignByTarget = alignByTarget,
      policy = policy,
      dateObs = dateObsOf(calibrated),
    )
  }

  /**
   * The planner's core, with the calibrated frame's DATE-OBS already read.
   */
  fun planRemovalForPath(
    calibrated: Path,
    lights: List<LightRef>,
    rejectFolder: String?,
    projectRoot: Path,
    alignByTarget: Boolean,
    policy: Nights,
    dateObs: Long?,
  ): RemovalOutcome {
    // A root path has no file name. Names are lowercased on both sides, so matching ignores case.
    val fitName = calibrated.fileName?.toString()?.lowercase()
      ?: return RemovalOutcome.Refused("this row's calibrated path has no file name", calibrated)
    val calibratedNight = policy.copies.nightOf(calibrated)
    val hasNightCopies = policy.copies.nights.isNotEmpty()
    val stackDate = dateObs.takeIf { hasNightCopies } // dates are compared only when the project has night copies

    val namedMatches = lights.mapNotNull { light ->
      val nameMatches = AliasTable.namesOf(light.path).any { it.lowercase() == fitName }
      // With no night copies every light passes. Otherwise the light's night must equal the
      // calibrated frame's, and a null night matches only a null night.
      val sameNight = !hasNightCopies || light.night == calibratedNight
      // A date missing on either side does not exclude a light; only two known dates that differ
      // do.
      val sameDate = stackDate == null || light.dateObs == null || light.dateObs == stackDate
      if (nameMatches && sameNight && sameDate) light else null
    }
    // When no name match carries the stack's date, the lights dated with it join the candidates.
    val candidates = if (stackDate != null && namedMatches.none { it.dateObs == stackDate }) {
      // No light is added twice, since none of the name matches carries this date.
      namedMatches + lights.filter { it.dateObs == stackDate }
    } else {
      namedMatches
    }
    // For a per-target move, narrow to the lights whose top folder under the project root
    // matches a folder of the calibrated path; keep all candidates if none does.
    val narrowed = if (alignByTarget && candidates.size > 1) {
      // A light directly under the project root, or one that cannot be relativized against it, has
      // no top folder and is dropped here.
      val inFilter = candidates.filter { light ->
        val top = runCatching { projectRoot.relativize(light.path) }.getOrNull()
          ?.takeIf { it.nameCount >= 2 }?.getName(0)?.toString()
        top != null && calibrated.any { FolderNamer.matches(it.toString(), top) }
      }
      inFilter.ifEmpty { candidates }
    } else {
      candidates
    }
    // Exactly one original is required; zero or several are refused rather than guessed.
    when (narrowed.size) {
      0 -> return RemovalOutcome.Refused(
        "the original light for this frame is not in the scan \u2014 it may already have been rejected, or the project rescanned since this stack",
        calibrated,
      )
      1 -> {}
      else -> return RemovalOutcome.Refused(
        "${narrowed.size} lights in this project share this frame's file name, so the original cannot be identified \u2014 move or rename them and rescan",
        calibrated,
      )
    }
    return planRemovalTo(narrowed.first(), calibrated, rejectFolder, projectRoot, alignByTarget, policy.heldFolders)
  }

  fun planRemovalTo(
    light: LightRef,
    calibrated: Path?,
    rejectFolder: String?,
    projectRoot: Path,
    alignByTarget: Boolean,
    heldFolders: Set<String>,
  ): RemovalOutcome {
    // A blank or whitespace-only folder name is refused the same way as a missing one.
    val folderName = rejectFolder?.trim()?.takeIf { it.isNotEmpty() }
      ?: return RemovalOutcome.Refused(
        "this rig states no ignored folder name, so a rejected frame would still be " +
          "scanned \u2014 set one in Processing \u203a Settings \u203a Rig first",
        calibrated,
      )
    // The receiving folder is resolved from the original's own path and recorded object name.
    val receivingFolder = DestinationResolver.resolveDestination(
      light.path,
      light.objectName,
      projectRoot,
      alignByTarget,
      folderName,
      heldFolders,
    )
    val fileName = light.path.fileName?.toString()
      ?: return RemovalOutcome.Refused("the original light has no file name", calibrated)
    // The moved file keeps the original light's name, not the calibrated frame's.
    val destination = receivingFolder.resolve(folderName).resolve(fileName)
    return RemovalOutcome.Removal(calibrated, light.path, destination)
  }
}
