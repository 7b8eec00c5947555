/*
 * Converts a ProcessingIndex to and from the per-section records of a rig's synced Store, and
 * reads it either through that store or from its JSON file. toSections writes one rig_setting
 * record for each scalar field that differs from a fresh index, plus one record per map entry in
 * each section. parseSections reverses this by laying the rig_setting values over the default tree
 * and rebuilding every section map from its records. fromSections then passes the result to
 * StackResolver, treating masters whose record lacks unit_night as the ones to resolve. storeFor
 * and openStore connect these converters, canonicalJson, the older-build notice and
 * legacyMasterChanges to a Store for the rig's open session.
 */
package com.taldarix.nightfront.processing.treeindex

import com.taldarix.nightfront.app.Notices
import com.taldarix.nightfront.processing.FlatPick
import com.taldarix.nightfront.processing.FrameSelectionLimit
import com.taldarix.nightfront.processing.MasterAnnotationDto
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectLink
import com.taldarix.nightfront.processing.ProjectObjectNames
import com.taldarix.nightfront.processing.ProjectStackingOverride
import com.taldarix.nightfront.processing.ReviewedLights
import com.taldarix.nightfront.processing.Rig
import com.taldarix.nightfront.processing.RigIndexStore
import com.taldarix.nightfront.processing.StackFingerprint
import com.taldarix.nightfront.processing.StackResolver
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackedLights
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.store.Session
import com.taldarix.nightfront.store.Store
import com.taldarix.nightfront.store.StoreLog
import com.taldarix.nightfront.store.SyncRecord
import com.taldarix.nightfront.util.BuildVersion
import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.IdentityHashMap
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Moves the processing index between the per-section records of a rig's synced store and
 * the [ProcessingIndex] the code works with, and reads the index through that store.
 */
object TreeIndexStore {

    /** A format problem of a stored index, so the caller can tell it apart from a plain IO failure. */
    sealed class IndexFormatException(message: String) : Exception(message) {
        // an index that could not be decoded.
        class UnparseableIndex(val detail: String?) : IndexFormatException("unparseable: $detail")
        // the stored index carries a schema version this build does not understand.
        class UnsupportedSchemaException(val version: Int) : IndexFormatException("schema $version")
    }

    /** The configuration the records are written with. */
    private val writerJson = Json { encodeDefaults = true }

    /** The configuration the records are read with. */
    private val lenientJson = Json {
        // Keys that the ProcessingIndex serializer does not know are skipped instead of failing
        // the decode.
        ignoreUnknownKeys = true
        // Also accepts input that strict mode rejects, such as unquoted keys and string values.
        isLenient = true
    }

    /** Index fields that are kept in sections of their own rather than as rig settings. */
    private val sectionNames = setOf(
        "projects", "projectNames", "projectStacking", "projectObjectNames",
        "projectFlatPicks", "reviewedLights", "stackedLights",
        "masterAnnotations", "associationOverrides", "masterPreCalibration",
    )

    /** The encoded tree of a fresh [ProcessingIndex]. */
    private val defaultTree: JsonObject by lazy { buildDefaults() }

    /**
     * Per section, the fields an older build may not carry, with the build that introduced
     * each; null marks a field that only an index without a version stamp may lack.
     */
    private val fieldDefaults: Map<String, Map<String, String?>> = mapOf(
        "project_stacking" to mapOf("frame_selection_limits_json" to null),
        "project_link" to mapOf("target_id" to null, "managed" to null),
        "master_annotation" to mapOf("readout_mode_name" to null, "rotator_deg" to null),
        "stacked_master" to mapOf("fingerprint_json" to "3.32.0"),
    )

    /**
     * These serializers handle the lists and maps that records keep as JSON text in their *_json
     * columns. They are built once and shared by toSections, parseSections and legacyMasterChanges
     * through parseSections.
     */
    private val longListSerializer = ListSerializer(Long.serializer())
    private val stringListSerializer = ListSerializer(String.serializer())
    private val stringMapSerializer = MapSerializer(String.serializer(), String.serializer())
    private val flatPickListSerializer = ListSerializer(FlatPick.serializer())
    private val frameLimitListSerializer = ListSerializer(FrameSelectionLimit.serializer())

    /**
     * Decodes an index from its JSON text. An index that still carries a night axis is
     * returned without it; any other one goes through [StackResolver] keeping every stack.
     */
    fun parse(json: String): ProcessingIndex {
        // Any decode failure, whether the JSON is malformed or a value has the wrong type, becomes
        // UnparseableIndex carrying the original message. Callers therefore see a format error
        // rather than a serialization exception.
        val index = try {
            lenientJson.decodeFromString(ProcessingIndex.serializer(), json)
        } catch (e: Exception) {
            throw IndexFormatException.UnparseableIndex(e.message)
        }
        // The schema is checked only after decoding, so text that decodes cleanly but carries a
        // version other than 1 still raises UnsupportedSchemaException.
        checkSchema(index)
        // The early return skips StackResolver, so an index that still has a night axis keeps its
        // stacks exactly as stored, with only the axis cleared.
        if (index.nightAxis != null) {
            return index.copy(nightAxis = null)
        }
        // The predicate answers true for every pair. In fromSections, by contrast, it is true only
        // for masters whose record lacks unit_night.
        return StackResolver.applyOutcomes(index, { _, _ -> true })
    }

    /**
     * Only schema version 1 is accepted; any other value, higher or lower, is rejected. read runs
     * this check again on whatever index the store returns.
     */
    @Throws(IndexFormatException.UnsupportedSchemaException::class)
    private fun checkSchema(index: ProcessingIndex) {
        if (index.schemaVersion != 1) {
            throw IndexFormatException.UnsupportedSchemaException(index.schemaVersion)
        }
    }

    /**
     * Reads the index of [rig] through its open store, or straight from its file when no
     * store is open or the store fails for a reason other than IO or format.
     */
    fun read(rig: Rig): ProcessingIndex {
        // The path is needed in every branch: it is the fallback file, it appears in the retry and
        // fallback log lines, and it names the vanished-file error.
        val path = RigIndexStore.indexPath(rig)
        // Without an open session there is no store, so the file is parsed directly. A missing
        // file then surfaces as the IOException that Files.readString throws.
        val store = storeFor(rig) ?: return parse(Files.readString(path))
        val index = try {
            // Transient IO failures are retried inside retrying before any of the catch clauses
            // below see them.
            retrying(path) { store.load(::parse) }
        } catch (e: IOException) {
            throw e
        } catch (e: IndexFormatException) {
            throw e
        } catch (e: Exception) {
            // Any other store exception is logged and the file on disk is parsed instead. Errors
            // from that second read, including format errors, propagate to the caller.
            StoreLog.warn("tree store: could not read $path through its store: $e")
            return parse(Files.readString(path))
        }
        // A null from the store is reported as a missing file, so callers handle it like any other
        // NoSuchFileException.
        if (index == null) {
            throw NoSuchFileException(path.toString(), null, "it vanished while it was read")
        }
        // The store's load is given parse, but the index it returns is checked here again, so no
        // path out of this method skips the schema check.
        checkSchema(index)
        return index
    }

    /** Runs [block], trying again up to three times in all on IO failures other than bad encoding. */
    private fun <T> retrying(path: Path, block: () -> T): T {
        // Example: a first and a second IOException each log, sleep 100 ms and retry. A third
        // IOException is thrown, so block runs at most three times.
        var attempts = 0
        while (true) {
            try {
                return block()
            } catch (e: IOException) {
                // CharacterCodingException is an IOException, but it is thrown at once, since
                // reading the same bytes again would fail the same way.
                if (e !is CharacterCodingException && ++attempts < 3) {
                    StoreLog.warn("tree store: $path did not answer ($e); trying again")
                    // The sleep blocks the calling thread, so a read that keeps failing costs
                    // about 200 ms extra before it throws.
                    Thread.sleep(100L)
                    continue
                }
                throw e
            }
        }
    }

    /** Flushes the open store of [rig], if any; failures are ignored. */
    fun flush(rig: Rig) {
        // runCatching swallows every failure, including any from storeFor, so flush never throws
        // to its caller. canonicalJson is handed to the store's flush as its index-to-text
        // function.
        runCatching {
            storeFor(rig)?.flush(::canonicalJson)
        }
    }

    /** The store of [rig]'s index, or null while no session is open for it. */
    fun storeFor(rig: Rig): Store<ProcessingIndex>? {
        // A new Store is built on every call from the session found for the rig id; nothing is
        // cached in this object.
        val session = OpenSessions.find(rig.id) ?: return null
        return openStore(session, rig)
    }

    /**
     * Builds a Store over the rig's index file inside the session. It wires in toSections and
     * fromSections as the record converters, canonicalJson as the text form, keepOlderBuildNotice
     * as the callback that receives the decoded index with field timestamps and sources, and
     * legacyMasterChanges as the legacy hook. Every section name in TreeSections starts out mapped
     * to null.
     */
    fun openStore(session: Session, rig: Rig): Store<ProcessingIndex> {
        val path = RigIndexStore.indexPath(rig)
        val sections = TreeSections.names.associateWith { null }
        return Store(
            session,
            path,
            sections,
            ::toSections,
            ::fromSections,
            ::canonicalJson,
            true,
            { index, timestamps, sources -> keepOlderBuildNotice(session, index, timestamps, sources) },
            true,
            true,
            legacyChanges = ::legacyMasterChanges,
        )
    }

    /** Posts and keeps a notice when sections of [index] may have been written by an older build. */
    private fun keepOlderBuildNotice(
        session: Session,
        index: ProcessingIndex,
        timestamps: Map<String, List<String>>,
        sources: Map<String, Map<String, Set<String>>>,
    ) {
        // Staleness is judged against the index's own writtenByVersion stamp, not against the
        // build that is running.
        val stale = staleSections(timestamps, sources, index.writtenByVersion)
        // Nothing is posted when no section qualifies, so an index without stale sections produces
        // no notice.
        if (stale.isEmpty()) return
        val notice = SectionLabels.notice(stale)
        // The notice is both posted and stored as the pending_notice_older_build setting. A
        // failure to store it is only logged, because by then the notice has already been posted.
        Notices.post(session, "older-build", notice)
        runCatching {
            session.putSetting("pending_notice_older_build", notice)
        }.onFailure { e ->
            StoreLog.warn("tree store: could not keep the older-build notice of ${session.name}: $e")
        }
    }

    /** True when [stamp] names an older build than [built]; a missing stamp counts as older. */
    fun isOlderThan(stamp: String?, built: String?): Boolean {
        // A null stamp comes first, so (null, null) is true. A non-null stamp with a null build,
        // or either side that BuildVersion cannot parse, gives false. Otherwise the result comes
        // from the parsed comparison, and equal versions give false.
        if (stamp == null) return true
        if (built == null) return false
        val builtVersion = BuildVersion.parse(built) ?: return false
        val stampVersion = BuildVersion.parse(stamp) ?: return false
        return stampVersion.compareTo(builtVersion) < 0
    }

    /**
     * The labels of the sections an older build may have written incompletely: without a
     * stamp every changed field counts, otherwise only fields introduced after [stamp].
     */
    fun staleSections(
        timestamps: Map<String, List<String>>,
        sources: Map<String, Map<String, Set<String>>>,
        stamp: String?,
    ): List<String> = TreeSections.names.mapNotNull { section ->
        val changed = if (stamp != null) {
            // With a stamp, changed timestamps never count, so only the fields listed in
            // fieldDefaults can mark a section stale.
            emptyList()
        } else {
            // Without a stamp, every field with a timestamp counts except writtenByVersion in
            // rig_setting. Left in, the stamp field would mark rig_setting stale on its own.
            timestamps[section].orEmpty().filter { field ->
                !(section == "rig_setting" && field == "writtenByVersion")
            }
        }
        // A section is flagged when any record carries a fieldDefaults field that isOlderThan
        // judges newer than the stamp. With a stamp, a field whose default is null is never
        // flagged, because isOlderThan(stamp, null) is false. Example: with stamp 3.31.0, a
        // stacked_master record carrying fingerprint_json is flagged if BuildVersion orders 3.31.0
        // before 3.32.0.
        val introducedIn = fieldDefaults[section].orEmpty()
        val carriesNewerField = sources[section].orEmpty().values.any { fields ->
            fields.any { field -> field in introducedIn && isOlderThan(stamp, introducedIn[field]) }
        }
        // Sections are checked in TreeSections order, and distinct collapses repeated labels
        // should two sections share one.
        if (changed.isEmpty() && !carriesNewerField) null else SectionLabels.label(section)
    }.distinct()

    /**
     * Booleans are stored as 1 or 0, and null stays null, so an unset flag remains distinct from
     * false when the records are read back.
     */
    private fun flag(value: Boolean?): Long? = value?.let { if (it) 1L else 0L }

    /**
     * Store.keyOf builds the key from the given name and value pairs, some of which may be null.
     */
    private fun recordKey(vararg pairs: Pair<String, String?>): String =
        Store.keyOf(mapOf(*pairs))

    /** The record key of a stacked master of [projectKey]; the night only counts when set. */
    fun stackUnitRef(projectKey: String, unit: StackUnit): String =
        if (unit.night == null) {
            // No n entry is added when the night is null. A master with a night and one without,
            // for the same project, target, binning and filter, therefore get different keys.
            recordKey("p" to projectKey, "t" to unit.target, "b" to unit.binning, "f" to unit.filterKey)
        } else {
            recordKey(
                "p" to projectKey, "t" to unit.target, "b" to unit.binning,
                "f" to unit.filterKey, "n" to unit.night,
            )
        }

    /**
     * Builds the records of [index], section by section. Scalar fields become `rig_setting`
     * records, one per field whose value differs from a fresh index's.
     */
    fun toSections(index: ProcessingIndex): Map<String, Map<String, Map<String, Any?>>> {
        // encodeDefaults makes every field present in the tree, so each one can be compared with
        // the same field in defaultTree.
        val tree = writerJson.encodeToJsonElement(ProcessingIndex.serializer(), index).jsonObject
        val settings = LinkedHashMap<String, Map<String, Any?>>()
        for ((name, value) in tree) {
            // Section fields get records of their own, and nightAxis is never written. A scalar
            // equal to its default is left out, and parseSections then takes the default for it.
            // Example: an index that differs from a fresh one in a single scalar yields exactly
            // one rig_setting record, keyed by that field's name.
            if (name !in sectionNames && name != "nightAxis" && defaultTree[name] != value) {
                // The value is kept as JSON text, so nested and non-string values survive the
                // round trip through Json.parseToJsonElement in parseSections.
                settings[name] = mapOf("value_json" to value.toString())
            }
        }
        // Masters are keyed by unit, so their place in the project's list is kept in ord;
        // parseSections sorts by ord to restore that order.
        val masters = LinkedHashMap<String, Map<String, Any?>>()
        for ((projectKey, lights) in index.stackedLights) {
            lights.masters.forEachIndexed { ord, master ->
                masters[stackUnitRef(projectKey, master.unit)] = mapOf(
                    "project_key" to projectKey,
                    "unit_target" to master.unit.target,
                    "unit_binning" to master.unit.binning,
                    "unit_filter_key" to master.unit.filterKey,
                    "unit_night" to master.unit.night,
                    "paths_json" to writerJson.encodeToString(stringListSerializer, master.paths),
                    "ran_over_json" to writerJson.encodeToString(longListSerializer, master.ranOver),
                    "integrated_json" to writerJson.encodeToString(longListSerializer, master.integrated),
                    "form" to master.form,
                    "drizzle" to flag(master.drizzle),
                    "stacked_at_utc" to master.stackedAtUtc,
                    "ord" to ord.toLong(),
                    "integer_resample" to master.integerResample.toLong(),
                    "fingerprint_json" to master.fingerprint?.let { fp ->
                        writerJson.encodeToString(StackFingerprint.serializer(), fp)
                    },
                )
            }
        }
        // Overrides are flattened to one record per group and kind pair, so a group with no kinds
        // writes no record at all.
        val kinds = LinkedHashMap<String, Map<String, Any?>>()
        for ((groupKey, byKind) in index.associationOverrides) {
            for ((kind, master) in byKind) {
                kinds[recordKey("g" to groupKey, "k" to kind)] = mapOf(
                    "group_key" to groupKey, "kind" to kind, "master" to master,
                )
            }
        }
        // Every section except stacked_master, association_override and master_pre_calibration
        // reuses the index's own map keys as record keys. An empty frame selection list is written
        // as null, and annotation integers are widened to Long, which parseSections narrows back.
        return mapOf(
            "rig_setting" to settings,
            "project_link" to index.projects.mapValues { (_, link) ->
                mapOf(
                    "target_key" to link.targetKey, "notes" to link.notes,
                    "target_id" to link.targetId,
                    "managed" to flag(link.managed),
                )
            },
            "project_name" to index.projectNames.mapValues { (_, name) ->
                mapOf("folder_name" to name)
            },
            "project_stacking" to index.projectStacking.mapValues { (_, stacking) ->
                mapOf(
                    "drizzle" to flag(stacking.drizzle), "drizzle_scale" to stacking.drizzleScale,
                    "framing" to stacking.framing,
                    "frame_selection_limits_json" to stacking.frameSelectionLimits
                        .takeIf { it.isNotEmpty() }
                        ?.let { writerJson.encodeToString(frameLimitListSerializer, it) },
                )
            },
            "project_object_names" to index.projectObjectNames.mapValues { (_, objectNames) ->
                mapOf(
                    "merge_into_json" to writerJson.encodeToString(stringMapSerializer, objectNames.mergeInto),
                    "separate_json" to writerJson.encodeToString(stringListSerializer, objectNames.separate),
                    "skip_json" to writerJson.encodeToString(stringListSerializer, objectNames.skip),
                )
            },
            "project_flat_picks" to index.projectFlatPicks.mapValues { (_, picks) ->
                mapOf("picks_json" to writerJson.encodeToString(flatPickListSerializer, picks))
            },
            "reviewed_lights" to index.reviewedLights.mapValues { (_, reviewed) ->
                mapOf(
                    "date_obs_json" to writerJson.encodeToString(longListSerializer, reviewed.dateObs),
                    "reviewed_at_utc" to reviewed.reviewedAtUtc,
                )
            },
            "stacked_lights" to index.stackedLights.mapValues { (_, lights) ->
                mapOf(
                    "date_obs_json" to writerJson.encodeToString(longListSerializer, lights.dateObs),
                    "stacked_at_utc" to lights.stackedAtUtc,
                )
            },
            "stacked_master" to masters,
            "master_annotation" to index.masterAnnotations.mapValues { (_, annotation) ->
                mapOf(
                    "gain" to annotation.gain?.toLong(),
                    "offset" to annotation.offset?.toLong(),
                    "readout_mode_name" to annotation.readoutModeName,
                    "temp_c" to annotation.tempC?.toLong(),
                    "exposure_sec" to annotation.exposureSec,
                    "binning" to annotation.binning,
                    "filter" to annotation.filter,
                    "rotator_deg" to annotation.rotatorDeg,
                )
            },
            "association_override" to kinds,
            "master_pre_calibration" to index.masterPreCalibration.entries.associate { (overrideKey, master) ->
                recordKey("o" to overrideKey) to mapOf("override_key" to overrideKey, "master" to master)
            },
        )
    }

    /** A decoded index with the record each stacked master came from and the projects with stacked lights. */
    private class LoadedIndex(
        val doc: ProcessingIndex,
        val rowOf: IdentityHashMap<StackedMaster, SyncRecord>,
        val liveProjects: Set<String>,
    )

    /** Assembles the records back into an [ProcessingIndex] and resolves its stacks. */
    fun fromSections(sections: Map<String, List<SyncRecord>>): ProcessingIndex {
        /**
         * Decoding and resolving are separate steps. rowOf lets the predicate find, by identity,
         * the record each master object was built from.
         */
        val loaded = parseSections(sections)
        return StackResolver.applyOutcomes(
            loaded.doc,
            { _, master -> lacksUnitNight(loaded.rowOf[master]) },
            loaded.liveProjects,
        )
    }

    /**
     * A null row gives false, so a master that was not built from a record is never treated as
     * lacking a night.
     */
    private fun lacksUnitNight(row: SyncRecord?): Boolean =
        row != null && "unit_night" in row.missingFields

    /** Decodes the records into an index, without resolving its stacks. */
    private fun parseSections(sections: Map<String, List<SyncRecord>>): LoadedIndex {
        fun rows(name: String): List<SyncRecord> = sections[name].orEmpty()

        // A copy is taken, so the lazily built defaultTree is never changed by the overrides laid
        // over it.
        val tree = LinkedHashMap<String, JsonElement>(defaultTree)
        for (row in sections["rig_setting"].orEmpty()) {
            // A stored nightAxis record is ignored, and a record without value_json is skipped, so
            // that field keeps its default.
            if (row.key != "nightAxis") {
                val json = row.string("value_json") ?: continue
                // This uses the default, strict Json parser rather than lenientJson, so malformed
                // value_json text throws here.
                tree[row.key] = Json.parseToJsonElement(json)
            }
        }
        // Fields without a record keep the values of a fresh index.
        val decoded = lenientJson.decodeFromJsonElement(ProcessingIndex.serializer(), JsonObject(tree))
        // The map is keyed by object identity, so each constructed master maps to the record it
        // came from even if another master compares equal to it.
        val rowOf = IdentityHashMap<StackedMaster, SyncRecord>()
        // Records are grouped by project_key, with a missing key grouping under the empty string.
        // Within a group they are ordered by ord, with the record key breaking ties. Records
        // without ord sort first, because compareBy places nulls first.
        val mastersByProject = rows("stacked_master")
            .groupBy { it.string("project_key") ?: "" }
            .mapValues { (_, projectRows) ->
                projectRows
                    .sortedWith(compareBy<SyncRecord> { it.long("ord") }.thenBy { it.key })
                    .map { row ->
                        val unit = StackUnit(
                            row.string("unit_target"), row.string("unit_binning"),
                            row.string("unit_filter_key"), row.string("unit_night"),
                        )
                        // A missing JSON column decodes as an empty list rather than failing the
                        // load.
                        val paths = lenientJson.decodeFromString(stringListSerializer, row.string("paths_json") ?: "[]")
                        val ranOver = lenientJson.decodeFromString(longListSerializer, row.string("ran_over_json") ?: "[]")
                        val integrated =
                            lenientJson.decodeFromString(longListSerializer, row.string("integrated_json") ?: "[]")
                        val form = row.string("form")
                        // A missing drizzle value reads as false here, unlike project_stacking,
                        // where it stays null.
                        val drizzle = (row.long("drizzle") ?: 0L) != 0L
                        val stackedAtUtc = row.string("stacked_at_utc")
                        // A missing integer_resample defaults to 1.
                        val integerResample = row.long("integer_resample")?.toInt() ?: 1
                        // A field listed in missingFields and a fingerprint that fails to decode
                        // both give null, so a broken fingerprint never fails the load.
                        val fingerprint = if ("fingerprint_json" in row.missingFields) {
                            null
                        } else {
                            row.string("fingerprint_json")?.let { json ->
                                runCatching {
                                    lenientJson.decodeFromString(StackFingerprint.serializer(), json)
                                }.getOrNull()
                            }
                        }
                        // Each master is registered in rowOf as it is built. fromSections and
                        // legacyMasterChanges both look masters up there, and legacyMasterChanges
                        // does so with getValue.
                        StackedMaster(
                            unit, paths, ranOver, integrated, form, drizzle, stackedAtUtc,
                            integerResample, fingerprint,
                        ).also { rowOf[it] = row }
                    }
            }
        // Each stacked_lights record is paired with the masters grouped under the same project
        // key.
        val stackedLights = LinkedHashMap<String, StackedLights>()
        for (row in rows("stacked_lights")) {
            stackedLights[row.key] = StackedLights(
                lenientJson.decodeFromString(longListSerializer, row.string("date_obs_json") ?: "[]"),
                row.string("stacked_at_utc"),
                mastersByProject[row.key].orEmpty(),
            )
        }
        // Projects that have masters but no stacked_lights record still get an entry holding only
        // those masters, with every other field defaulted. Such projects are left out of
        // liveProjects.
        for ((projectKey, masters) in mastersByProject) {
            if (projectKey !in stackedLights) {
                stackedLights[projectKey] = StackedLights(masters = masters)
            }
        }
        // Kinds are collected per group in record order, and a later record for the same group and
        // kind replaces an earlier one.
        val overrides = LinkedHashMap<String, MutableMap<String, String>>()
        for (row in rows("association_override")) {
            val groupKey = row.string("group_key") ?: continue
            // The group entry is created before kind and master are checked, so a record lacking
            // either can leave an empty map behind; canonicalJson drops such empty groups.
            val byKind = overrides.getOrPut(groupKey) { LinkedHashMap() }
            val kind = row.string("kind") ?: continue
            val master = row.string("master") ?: continue
            byKind[kind] = master
        }
        val projects = rows("project_link").associate { row ->
            row.key to ProjectLink(
                row.string("target_key"), row.string("notes"), row.string("target_id"),
                row.long("managed")?.let { it != 0L },
            )
        }
        // A missing folder_name becomes the empty string.
        val projectNames = rows("project_name").associate { row ->
            row.key to (row.string("folder_name") ?: "")
        }
        // An absent frame_selection_limits_json gives an empty list, which matches toSections
        // writing null for an empty list.
        val stacking = rows("project_stacking").associate { row ->
            row.key to ProjectStackingOverride(
                row.long("drizzle")?.let { it != 0L },
                row.double("drizzle_scale"),
                row.string("framing"),
                row.string("frame_selection_limits_json")
                    ?.let { lenientJson.decodeFromString(frameLimitListSerializer, it) }
                    ?: emptyList(),
            )
        }
        val objectNames = rows("project_object_names").associate { row ->
            row.key to ProjectObjectNames(
                lenientJson.decodeFromString(stringMapSerializer, row.string("merge_into_json") ?: "{}"),
                lenientJson.decodeFromString(stringListSerializer, row.string("separate_json") ?: "[]"),
                lenientJson.decodeFromString(stringListSerializer, row.string("skip_json") ?: "[]"),
            )
        }
        val flatPicks = rows("project_flat_picks").associate { row ->
            row.key to lenientJson.decodeFromString(flatPickListSerializer, row.string("picks_json") ?: "[]")
        }
        val reviewed = rows("reviewed_lights").associate { row ->
            row.key to ReviewedLights(
                lenientJson.decodeFromString(longListSerializer, row.string("date_obs_json") ?: "[]"),
                row.string("reviewed_at_utc"),
            )
        }
        // Integer columns come back as Long and are narrowed with toInt, reversing the widening
        // done in toSections.
        val annotations = rows("master_annotation").associate { row ->
            row.key to MasterAnnotationDto(
                row.long("gain")?.toInt(),
                row.long("offset")?.toInt(),
                row.string("readout_mode_name"),
                row.long("temp_c")?.toInt(),
                row.double("exposure_sec"),
                row.string("binning"),
                row.string("filter"),
                row.double("rotator_deg"),
            )
        }
        // Records missing either override_key or master are dropped instead of failing the load.
        val preCalibration = rows("master_pre_calibration").mapNotNull { row ->
            val overrideKey = row.string("override_key") ?: return@mapNotNull null
            row.string("master")?.let { overrideKey to it }
        }.toMap()
        // All ten fields named in sectionNames are replaced from their records, so any section
        // value that arrived through the rig_setting overlay does not survive.
        val index = decoded.copy(
            projects = projects,
            masterAnnotations = annotations,
            associationOverrides = overrides,
            projectFlatPicks = flatPicks,
            masterPreCalibration = preCalibration,
            projectStacking = stacking,
            reviewedLights = reviewed,
            stackedLights = stackedLights,
            projectObjectNames = objectNames,
            projectNames = projectNames,
        )
        // Only projects with their own stacked_lights record count as live; projects known only
        // through stacked_master records are excluded.
        val liveProjects = rows("stacked_lights").mapTo(HashSet()) { it.key }
        return LoadedIndex(index, rowOf, liveProjects)
    }

    /**
     * The `stacked_master` records to write or delete so that legacy masters get their
     * night. Only the records not marked local are resolved; [incoming] supplies the values
     * written for a key, and [origin] picks the records whose merges are followed.
     */
    fun legacyMasterChanges(
        rows: (String) -> List<SyncRecord>,
        incoming: Map<String, Map<String, Map<String, Any?>>>,
        origin: String,
    ): Store.Changes {
        val masterRows = rows("stacked_master")
        // When no stored master lacks unit_night, there is nothing to resolve and empty changes
        // are returned.
        if (masterRows.none { lacksUnitNight(it) }) {
            return Store.Changes()
        }
        // Only non-local records of these three sections are decoded, so local records take no
        // part in classification. All other sections keep their defaults.
        val loaded = parseSections(
            mapOf(
                "rig_setting" to rows("rig_setting").filter { !it.isLocal },
                "stacked_lights" to rows("stacked_lights").filter { !it.isLocal },
                "stacked_master" to masterRows.filter { !it.isLocal },
            ),
        )
        // classify reports an outcome per master rather than rewriting the index. A master missing
        // from the map is skipped below.
        val outcomes = StackResolver.classify(
            loaded.doc,
            { _, master -> lacksUnitNight(loaded.rowOf[master]) },
            loaded.liveProjects,
        )
        val incomingMasters = incoming["stacked_master"].orEmpty()
        val upserts = LinkedHashMap<String, Map<String, Any?>>()
        val deletes = LinkedHashSet<String>()

        // Writes the incoming values of the row's key, or deletes the key when none came.
        fun takeOrDelete(row: SyncRecord) {
            val values = incomingMasters[row.key]
            if (values != null) {
                upserts[row.key] = values
            } else {
                deletes.add(row.key)
            }
        }

        for ((projectKey, lights) in loaded.doc.stackedLights) {
            for (master in lights.masters) {
                val outcome = outcomes[master] ?: continue
                // getValue cannot miss here, because every master in loaded.doc was built by
                // parseSections and registered in rowOf.
                val row = loaded.rowOf.getValue(master)
                when (outcome) {
                    is StackResolver.RestoreOutcome.Restored -> {
                        // For a restored master, the record is written under the key of its
                        // restored unit, using incoming values for that key if any, or else the
                        // old record's values plus the night. Its old key is then rewritten from
                        // incoming values or deleted. Example: a master keyed by p, t, b and f
                        // that is restored with night N is upserted under the key that adds n=N.
                        val key = stackUnitRef(projectKey, outcome.restored.unit)
                        upserts[key] = incomingMasters[key] ?: (row.values + ("unit_night" to outcome.night))
                        takeOrDelete(row)
                    }
                    is StackResolver.RestoreOutcome.Yielded -> {
                        // A yielded master's record is rewritten or deleted only when another
                        // master exists in the same project that meets three conditions: it has no
                        // outcome of its own, its record came from [origin], and it has the
                        // restored unit or shares a path with the yielded master. Otherwise the
                        // record is left untouched.
                        val replaced = lights.masters.any { other ->
                            other !== master && other !in outcomes &&
                                loaded.rowOf[other]?.origin == origin &&
                                (other.unit == outcome.restored.unit || other.paths.any { it in master.paths })
                        }
                        if (replaced) {
                            takeOrDelete(row)
                        }
                    }
                    is StackResolver.RestoreOutcome.Dropped -> Unit
                }
            }
        }
        // Local records were not classified. One that lacks a night is updated only when the
        // incoming values for its key carry a unit_night, and only if a resolved master has not
        // already claimed that key.
        for (row in masterRows) {
            if (row.isLocal && lacksUnitNight(row) && row.key !in upserts) {
                val values = incomingMasters[row.key] ?: continue
                if (values["unit_night"] != null) {
                    upserts[row.key] = values
                }
            }
        }
        return Store.Changes(
            mapOf("stacked_master" to upserts),
            mapOf("stacked_master" to deletes),
        )
    }

    /** The index as JSON with every object's keys sorted, so that equal indexes give equal text. */
    fun canonicalJson(index: ProcessingIndex): String {
        // Group entries with no kinds are dropped, so an index holding empty override maps gives
        // the same text as one without them.
        val trimmed = index.copy(
            associationOverrides = index.associationOverrides.filterValues { it.isNotEmpty() },
        )
        // Keys are sorted at every depth while array order is kept, so two indexes whose lists
        // differ only in order still give different text.
        return sortedKeys(writerJson.encodeToJsonElement(ProcessingIndex.serializer(), trimmed)).toString()
    }

    private fun sortedKeys(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(
            element.entries
                .sortedWith(compareBy { it.key })
                .associateTo(LinkedHashMap()) { (key, value) -> key to sortedKeys(value) },
        )
        is JsonArray -> JsonArray(element.map { sortedKeys(it) })
        else -> element
    }

    /** The encoded tree of a fresh [ProcessingIndex]. */
    private fun buildDefaults(): JsonObject =
        writerJson.encodeToJsonElement(ProcessingIndex.serializer(), ProcessingIndex()).jsonObject
}
