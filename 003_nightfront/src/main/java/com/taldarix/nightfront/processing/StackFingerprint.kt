package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Compact content key for deciding whether previously rendered stack
 * products may be reused.
 */
@Serializable
data class StackFingerprint(
    val engine: String,
    val settings: String,
    /** Hash of the frame-selection limits for this unit, if they are hashed. */
    val limits: String? = null,
    /** `"manual"` when the unit was manually reviewed; [matches] then ignores [limits]. */
    val review: String? = null,
) {
    /**
     * Only the receiver's review is checked in matches, so a.matches(b) can differ from
     * b.matches(a) when just one side is manual.
     */
    val isManual: Boolean get() = review == "manual"

    /**
     * True when [other] has the same engine and settings, and the same limits
     * unless this fingerprint is manual.
     *
     * - [other]: candidate cache fingerprint for the same output unit.
     */
    fun matches(other: StackFingerprint): Boolean =
        engine == other.engine &&
            settings == other.settings &&
            (isManual || limits == other.limits)

    /**
     * Human-readable engine descriptor bound to [engine].
     *
     * @see CalibrationProfile.label
     */
    val label: String
        get() = CalibrationProfile.entries.find { it.id == engine }?.label ?: engine

    companion object {
        /** Calibration modes sorted by id for stable hashing. */
        private val calibrationModes = listOf(
            CalibrationMode.CALIBRATED_CFA,
            CalibrationMode.CALIBRATED_RGB,
        ).sortedBy { it.id }

        /** Normalized filter name used for units without a filter. */
        private val unfilteredLabel = FilterNameResolver.resolve("Unfiltered")!!

        /**
         * Build the per-unit [StackFingerprint] lambda for one job.
         *
         * - [profile]: selected stacking engine.
         * - [settings]: effective stacking configuration for the job.
         * - returns: callback producing one content fingerprint per stack unit.
         */
        fun fingerprintFunction(
            profile: CalibrationProfile,
            settings: StackingSettings,
        ): (StackUnit) -> StackFingerprint {
            // Everything but the per-unit `limits` slice is constant for the job,
            // so hash and bind it once; only criteriaKey varies per unit.
            val settingsKey = fingerprintKey(profile, settings)
            // Frame limits are only hashed for PixInsight jobs with merging enabled.
            val effectiveLimits =
                settings.frameLimits.takeIf { profile == CalibrationProfile.PIXINSIGHT && settings.mergeEnabled }
            // The lambda captures settingsKey and effectiveLimits, so later changes to settings do
            // not affect fingerprints it produces.
            return { unit ->
                StackFingerprint(
                    engine = profile.id,
                    settings = settingsKey,
                    limits = effectiveLimits?.let { criteriaKey(it, unit) },
                )
            }
        }

        /**
         * Merge [limits] with [existingLimits] for [filterState]'s mode and filters.
         *
         * @see FrameSelectionMerger.merge
         */
        internal fun mergeLimits(
            limits: List<FrameSelectionLimit>,
            filterState: FrameFilterState,
            existingLimits: List<FrameSelectionLimit>,
        ): List<FrameSelectionLimit> =
            FrameSelectionMerger.merge(limits, existingLimits, filterState.mode, filterState.filters.keys)

        /** Selected filters normalized to the names used by [StackUnit.filterKey]. */
        fun normalizedFilterNames(filterState: FrameFilterState): Set<String> =
            filterState.filters.keys.mapNotNullTo(HashSet(), FilterNameResolver::resolve)

        /**
         * Like [fingerprintFunction] with [limits] as the frame limits; units whose
         * filter is in [manuallyExcluded] are marked as manually reviewed.
         *
         * - [profile]: selected stacking engine.
         * - [settings]: effective stacking configuration for the job.
         * - [limits]: frame-selection limits to hash.
         * - [manuallyExcluded]: normalized filter names of manually reviewed units.
         */
        fun manualFingerprintFunction(
            profile: CalibrationProfile,
            settings: StackingSettings,
            limits: List<FrameSelectionLimit>,
            manuallyExcluded: Set<String>,
        ): (StackUnit) -> StackFingerprint {
            // The given limits replace frameLimits before hashing. They still count only for
            // PixInsight with merging on, and the settings key is unchanged because
            // resolveSettings resets frameLimits.
            val function = fingerprintFunction(profile, settings.copy(frameLimits = limits))
            return { unit ->
                val fingerprint = function(unit)
                // Same fallback as criteriaKey, so manuallyExcluded must hold normalized names,
                // such as those from normalizedFilterNames.
                val filterKey = unit.filterKey ?: unfilteredLabel
                // Limits stay in the fingerprint. Because matches checks only the receiver's
                // review, call matches on this fingerprint, not on the cached one.
                if (filterKey in manuallyExcluded) fingerprint.copy(review = "manual") else fingerprint
            }
        }

        /**
         * Settings as hashed: engine-specific ids are mapped for [profile] and
         * fields that are not part of the hash are reset to their defaults.
         *
         * @see TriangleMode.useTriangles
         */
        fun resolveSettings(profile: CalibrationProfile, settings: StackingSettings): StackingSettings {
            val qualityControlled = profile == CalibrationProfile.SIRIL
            val defaults = StackingSettings.defaults()
            // overridesEnabled is reset after its effect is folded into the sigmas, methodId and
            // flagG. With overrides off, differing override values hash the same.
            return settings.copy(
                overridesEnabled = defaults.overridesEnabled,
                lowSigma = if (settings.overridesEnabled) settings.overrideLow else defaults.lowSigma,
                highSigma = if (settings.overridesEnabled) settings.overrideHigh else defaults.highSigma,
                methodId = if (settings.overridesEnabled) {
                    MethodMapper.map(settings.overrideMethod, qualityControlled).id
                } else {
                    defaults.methodId
                },
                flagG = if (settings.overridesEnabled) settings.flagG else defaults.flagG,
                primaryMethodId = MethodMapper.map(settings.primaryMethod, qualityControlled).id,
                modeId = if (qualityControlled && settings.mode in SirilModes.unsupported) {
                    // For Siril an unsupported mode hashes as AUTO, so it matches a cache built
                    // with AUTO.
                    StackingMode.AUTO.id
                } else {
                    settings.mode.id
                },
                secondaryMethodId = MethodMapper.map(
                    settings.secondaryMethod,
                    qualityControlled,
                ).id,
                orientationPolicyId = settings.orientationPolicy.effectiveFor(qualityControlled).id,
                sigmaOverride = if (settings.overrideSigma) {
                    // The sigma override counts only while overrideSigma is set.
                    settings.effectiveSigmaOverride
                } else {
                    defaults.sigmaOverride
                },
                triangles = if (settings.triangleMode.useTriangles) {
                    // While triangleMode uses triangles, a custom triangles value is ignored by
                    // the hash.
                    defaults.triangles
                } else {
                    settings.triangles
                },
                mergeEnabled = defaults.mergeEnabled,
                excludedTargetIds = defaults.excludedTargetIds,
                frameLimits = defaults.frameLimits,
                fits16Range = defaults.fits16Range,
                background = defaults.background,
                outputFormat = defaults.outputFormat,
            )
        }

        /** Single-entry memo for [fingerprintKey], keyed by engine and settings. */
        @Volatile
        private var cachedTriple: Triple<CalibrationProfile, StackingSettings, String>? = null

        /**
         * Hash of the settings as normalized by [resolveSettings] for [profile].
         *
         * @see resolveSettings
         * @see StackFingerprint.matches
         */
        fun fingerprintKey(profile: CalibrationProfile, settings: StackingSettings): String {
            // Reading the memo once keeps profile, settings and hash consistent with each other. A
            // hit needs both the profile and the settings to be equal.
            cachedTriple?.let { (p, s, hash) ->
                if (p == profile && s == settings) return hash
            }
            // Fields that resolveSettings resets to defaults cannot change this key. For example,
            // two settings that differ only in frameLimits or mergeEnabled hash the same.
            val hash = shortHash(json.encodeToString(StackingSettings.serializer(), resolveSettings(profile, settings)))
            // Concurrent misses may each compute and store. The hash is derived only from the
            // inputs, so whichever write lands last holds the same value.
            cachedTriple = Triple(profile, settings, hash)
            return hash
        }

        /** Encoder for the hashed settings and criteria. */
        private val json = Json {
            // This option only affects decoding, so the encoded text hashed here does not depend
            // on it.
            ignoreUnknownKeys = true
        }

        /**
         * Hash of the active criteria in [limits] for [unit]'s filter, one line per
         * calibration mode, or null when none is active.
         */
        fun criteriaKey(
            limits: List<FrameSelectionLimit>,
            unit: StackUnit,
        ): String? {
            // calibrationModes is sorted by id, so line order and the hash are stable. Only the
            // first limit per mode and filter counts. If every criterion is inactive, the result
            // is null, the same as having no limits.
            val filterKey = unit.filterKey ?: unfilteredLabel
            return calibrationModes
                .mapNotNull { mode ->
                    limits.firstOrNull { limit ->
                        limit.targetId == mode.id &&
                            FilterNameResolver.resolve(limit.filterName) == filterKey
                    }?.criteria
                        ?.takeIf(FrameSelectionCriteria::isActive)
                        ?.let { criteria ->
                            "${mode.id}=${json.encodeToString(FrameSelectionCriteria.serializer(), criteria)}"
                        }
                }.takeIf(List<String>::isNotEmpty)
                ?.joinToString("\n")
                ?.let(::shortHash)
        }

        /** Hash of [text] truncated to 16 characters. */
        private fun shortHash(text: String): String = DefectMapParser.hashText(text).take(16)
    }
}
