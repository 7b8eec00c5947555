/*
 * Produces one display row per requested path for a blink that has been opened. The catalog maps
 * each path to its light, framesByPath tells whether that light is still in the scan, and the
 * calibrated folder's copies are joined in before any row is planned. Each row ends in either a
 * removal plan or a refusal that gives its reason.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.FrameRemovalPlanner
import com.taldarix.nightfront.processing.FrameRemovalPlanner.LightRef
import com.taldarix.nightfront.processing.FrameRemovalPlanner.RemovalOutcome
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.StagedFrameMover.DateRules
import com.taldarix.nightfront.processing.StagedFrameMover
import com.taldarix.nightfront.stacking.StackingCoordinator.FrameCatalog
import com.taldarix.nightfront.stacking.StackingCoordinator.FrameEntry
import java.nio.file.Path

// Builds the frame rows of an opened blink: the frames whose lights are still in the scan are
// joined with their calibrated copies, then each row gets its display name and either a
// removal plan or the reason it cannot be removed.
internal class BuildFrameListTask(
    private val paths: List<Path>,
    private val copyLookup: (Path) -> Map<String, List<Path>>?,
    private val calibratedDir: Path,
    private val catalog: FrameCatalog,
    private val framesByPath: Map<Path, LightFrame>,
    private val nightsOf: (Path) -> List<String>,
    private val nightOf: (Path) -> String,
    private val policy: FrameRemovalPlanner.Nights,
    private val dateRules: DateRules?,
    private val ignoredName: String,
    private val projectRoot: Path,
    private val alignByTarget: Boolean,
) {

    suspend fun run(): List<FrameEntry> {
        // Paths with no catalog record or no light drop out here, so this list can be shorter than
        // paths.
        val lightPaths = paths.mapNotNull { catalog.records[it]?.light?.path }
        val present = lightPaths.filter(framesByPath::containsKey)
        // With no present light the folder is not read and the join is built from an empty map, so
        // join is not null; copyLookup returning null is the only way join becomes null.
        val copyMap = if (present.isEmpty()) emptyMap() else copyLookup(calibratedDir)
        // An unreadable calibrated folder leaves no join; the rows then say so.
        val join =
            copyMap?.let {
                StagedFrameMover.joinForCopy(present, it, nightsOf, nightOf, policy.copies, dateRules ?: DateRules.defaults)
            }
        // Every input path yields a row in the same order, including paths that have no light.
        return paths.map { path ->
            val light = catalog.records[path]?.light
            // Prefers the light's file name, then the path's own file name, then the whole path,
            // for example a root path whose fileName is null.
            val name =
                light?.path?.fileName?.toString() ?: path.fileName?.toString() ?: path.toString()
            val original = light?.let { framesByPath[it.path] }
            val removal =
                when {
                    // The first matching branch wins: a light missing from the scan is refused for
                    // that reason even when the folder is also unreadable.
                    light == null ->
                        RemovalOutcome.Refused("this frame was not part of the blink that was opened")
                    original == null ->
                        RemovalOutcome.Refused("the original light is no longer in the scan (moved, renamed or rejected); rescan and blink again")
                    join == null ->
                        RemovalOutcome.Refused("the calibrated folder is unreadable, so this frame's calibrated copy cannot be discarded \u2014 check the share, rescan, blink again")
                    // Collisions are checked before the lookup, so planRemovalTo never sees an
                    // ambiguous copy; join.single[light.path] may still be null when the light has
                    // no copy.
                    light.path in join.ambiguous ->
                        RemovalOutcome.Refused("several calibrated files carry this light's name (both engines ran, or another session) \u2014 remove one and rescan")
                    else ->
                        FrameRemovalPlanner.planRemovalTo(
                            LightRef(original.path, original.objectName, nightOf(original.path)),
                            join.single[light.path],
                            ignoredName,
                            projectRoot,
                            alignByTarget,
                            policy.heldFolders,
                        )
                }
            // The summary is null for rows without a light, matching the first refusal branch.
            FrameEntry(path, name, light?.summary, removal)
        }
    }
}
