package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.ProcessingRun
import com.taldarix.nightfront.processing.ProjectEntry
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.CalibrationProfile
import com.taldarix.nightfront.processing.DrizzleSettingsPresenter
import com.taldarix.nightfront.processing.StackFingerprint
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.StackedMasterRecord
import com.taldarix.nightfront.processing.StackedReconciliation
import com.taldarix.nightfront.processing.StackedReconciliation.LiveLights
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.SettingsSummaryFormatter
import com.taldarix.nightfront.processing.StackRequest

import kotlinx.serialization.Serializable

import java.nio.file.Path

/**
 * Everything one stack ingest needs, built in one pass from its inputs.
 *
 * The live-lights snapshot is captured once at build time. When that
 * snapshot loads into lights, [masterFilter] keeps the masters that match
 * them; when the snapshot is absent or does not load, [masterFilter] keeps
 * no masters at all.
 */
@Serializable
data class StackIngestPlan(
    val rigFolderName: String,
    val rigFolder: String,
    val projectFolderName: String,
    val projectFolder: String,
    val destination: String,
    val engineLabel: String,
    val settingsSummary: List<String>,
    val appVersion: String,
    val drizzle: Boolean,
    val groups: List<StackGroupFacts>,
    val currentUnits: List<StackUnit>,
    val rigId: String? = null,
    val projectId: String? = null,
    /** Live-lights snapshot captured when the plan was built, if any. */
    val liveLights: LiveLights.Snapshot? = null,
) {
    /**
     * Each call starts a fresh run keyed by the plan's rigId and rigFolderName. Nothing in the
     * plan tracks runs already made.
     */
    fun newJob(): ProcessingRun = ProcessingRun(rigId, rigFolderName)

    /**
     * The engine's per-master filter, derived from the frozen [liveLights]
     * field. A snapshot that loads into lights keeps the masters matching
     * them; a snapshot that does not load, or an absent one, keeps no masters.
     */
    fun masterFilter(): (StackedMaster) -> Boolean {
        // The snapshot is turned back into lights on every call rather than cached, so each filter
        // rests only on the serialized field.
        val lights = liveLights?.let { LiveLights.fromSnapshot(it) }
        if (lights != null) {
            return { master -> matchesLights(lights, master) }
        }
        // With no loaded lights the filter rejects every master rather than accepting them all.
        return { master -> neverLit(master) }
    }

    companion object {
        // Filters handed out by masterFilter: one keeps nothing, the other
        // keeps masters matching the loaded lights.
        private fun neverLit(@Suppress("UNUSED_PARAMETER") master: StackedMaster): Boolean = false

        /**
         * Matching is left entirely to StackedReconciliation.isStale with the loaded lights.
         */
        private fun matchesLights(lights: LiveLights, master: StackedMaster): Boolean =
            !StackedReconciliation.isStale(master, lights)

        /** Builds a plan from a project entry, its stack layout and the stacking settings. */
        @Suppress("LongParameterList")
        internal fun create(
            projectEntry: ProjectEntry,
            rigId: String?,
            projectId: String?,
            projectFolder: Path,
            projectFolderName: String,
            profile: StackRequest,
            destination: Path,
            engineLabel: String,
            settings: StackingSettings,
            units: Collection<StackUnit>,
            appVersion: String,
            frameKinds: Map<StackUnit, FrameKind>,
            frameIndexes: Map<StackUnit, Int>,
            fingerprintOf: (StackUnit) -> StackFingerprint,
            lights: LiveLights?,
        ): StackIngestPlan {
            // Only a usable live-lights object is frozen into the plan. A missing or unusable one
            // leaves the snapshot null, so masterFilter will then reject every master.
            val snapshot: LiveLights.Snapshot? =
                if (lights != null && lights.hasNightedUnit()) lights.snapshot() else null
            // Paths are stored as strings so that the plan stays serializable. units is copied
            // with toList, so later changes to the passed collection do not reach the plan.
            return StackIngestPlan(
                rigFolderName = projectEntry.rigFolderName,
                rigFolder = projectEntry.rigFolder.toString(),
                projectFolderName = projectFolderName,
                projectFolder = projectFolder.toString(),
                destination = destination.toString(),
                engineLabel = engineLabel,
                settingsSummary = SettingsSummaryFormatter.format(
                    DrizzleSettingsPresenter.present(
                        settings, isSiril = profile.engine == CalibrationProfile.SIRIL,
                    ),
                ),
                appVersion = appVersion,
                drizzle = settings.isDrizzleEnabled,
                groups = profile.groups.map { group ->
                    StackGroupFacts(
                        name = group.key,
                        masters = StackedMasterRecord.buildBlocks(
                            group.set, frameKinds, frameIndexes, fingerprintOf,
                        ),
                        null,
                    )
                },
                currentUnits = units.toList(),
                rigId = rigId,
                projectId = projectId,
                liveLights = snapshot,
            )
        }
    }
}
