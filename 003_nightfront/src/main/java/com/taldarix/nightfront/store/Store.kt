package com.taldarix.nightfront.store

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Per section, record key to column values. */
typealias SectionRecords = Map<String, Map<String, Map<String, Any?>>>

/**
 * Keeps a JSON document file at [path] and its records in the [session]'s section tables in step.
 * A load imports the file when its content changed since the store last saw it ([importsFile]); a
 * flush writes the document the records make, as [canonical] text, when it differs ([writesFile]).
 * With [keepsOlderFields], a record of the file that lacks a column keeps the value the store holds,
 * so an older build that does not know a field does not wipe it.
 *
 * @param sections the section tables, by name.
 * @param onLoaded called after an import with the document, the keys of the changed records per
 *   section, and per section and record the columns the file did not carry.
 * @param legacyChanges further upserts and deletes an import calls for, given the stored rows of a
 *   section, the incoming records and this store's origin.
 */
class Store<T>(
    private val session: Session,
    private val path: Path,
    sections: Map<String, Any?>,
    private val toSections: (T) -> SectionRecords,
    private val fromSections: (Map<String, List<SyncRecord>>) -> T,
    private val canonical: (T) -> String,
    private val importsFile: Boolean,
    private val onLoaded: (T, Map<String, List<String>>, Map<String, Map<String, Set<String>>>) -> Unit,
    private val keepsOlderFields: Boolean,
    private val writesFile: Boolean,
    private val legacyChanges: ((String) -> List<SyncRecord>, SectionRecords, String) -> Changes = { _, _, _ -> Changes() },
) {
    /** Records to write and record keys to delete, per section. */
    class Changes(
        val upserts: SectionRecords = emptyMap(),
        val deletes: Map<String, Set<String>> = emptyMap(),
    )

    private val sectionNames = sections.keys.toList()

    /** The document the records make, after importing the file if it changed; null when the file is gone. */
    fun load(parse: (String) -> T): T? {
        val text = try {
            Files.readString(path)
        } catch (_: NoSuchFileException) {
            return null
        }
        var imported: Pair<Map<String, List<String>>, Map<String, Map<String, Set<String>>>>? = null
        val doc = session.transaction {
            if (importsFile && mirroredDigest() != digest(text)) {
                imported = importRecords(toSections(parse(text)), keepsOlderFields, withLegacy = true)
                remember(text)
            }
            fromSections(readAll())
        }
        imported?.let { (changed, lacking) -> onLoaded(doc, changed, lacking) }
        return doc
    }

    /** Writes the document of the records to the file when it differs; a file not yet imported is left alone. */
    fun flush(canonical: (T) -> String) {
        if (!writesFile) return
        session.transaction {
            val onDisk = runCatching { Files.readString(path) }.getOrNull()
            if (onDisk == null || mirroredDigest() == digest(onDisk)) write(canonical, onDisk)
        }
    }

    /** Stores [doc] as the records and writes it to the file, over whatever the file held. */
    fun save(doc: T) {
        session.transaction {
            importRecords(toSections(doc), keep = false, withLegacy = false)
            write(canonical, runCatching { Files.readString(path) }.getOrNull())
        }
    }

    private fun write(canonical: (T) -> String, onDisk: String?) {
        val text = canonical(fromSections(readAll()))
        if (text != onDisk) writeAtomically(text)
        remember(text)
    }

    private fun digest(text: String) = contentDigest(text.toByteArray())

    private fun importRecords(
        incoming: SectionRecords,
        keep: Boolean,
        withLegacy: Boolean,
    ): Pair<Map<String, List<String>>, Map<String, Map<String, Set<String>>>> {
        val changed = LinkedHashMap<String, List<String>>()
        val lacking = LinkedHashMap<String, Map<String, Set<String>>>()
        for (section in sectionNames) {
            val stored = rows(section).associateBy { it.key }
            val records = incoming[section].orEmpty()
            val changedKeys = ArrayList<String>()
            val lacks = LinkedHashMap<String, Set<String>>()
            for ((key, values) in records) {
                val old = stored[key]
                val absent = values.filterValues { it == null }.keys
                if (absent.isNotEmpty()) lacks[key] = absent
                val merged = if (keep && old != null) values + absent.mapNotNull { c -> old.values[c]?.let { c to it } } else values
                if (old == null || merged.any { (c, v) -> !sameValue(old.values[c], v) }) {
                    upsert(section, key, merged)
                    changedKeys.add(key)
                }
            }
            for (key in stored.keys - records.keys) {
                delete(section, key)
                changedKeys.add(key)
            }
            if (changedKeys.isNotEmpty()) changed[section] = changedKeys
            if (lacks.isNotEmpty()) lacking[section] = lacks
        }
        if (withLegacy) {
            val extra = legacyChanges(::rows, incoming, session.origin)
            extra.upserts.forEach { (section, records) ->
                records.forEach { (key, values) -> upsert(section, key, values.filterKeys { it !in StoreTables.carryColumns() }) }
            }
            extra.deletes.forEach { (section, keys) -> keys.forEach { delete(section, it) } }
        }
        return changed to lacking
    }

    /** SQLite hands integers back as Int or Long and reals as Double, so numbers compare by value. */
    private fun sameValue(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    private fun readAll(): Map<String, List<SyncRecord>> = sectionNames.associateWith { rows(it) }

    private fun checked(section: String): String =
        section.also { require(it in sectionNames) { "$it is not a section of this store" } }

    /** The live rows of [section]; a row's NULL columns are the fields it lacks. */
    private fun rows(section: String): List<SyncRecord> =
        session.connection.prepareStatement("SELECT * FROM ${checked(section)} WHERE deleted = 0").use { statement ->
            statement.executeQuery().use { rs ->
                val meta = rs.metaData
                buildList {
                    while (rs.next()) {
                        val values = LinkedHashMap<String, Any>()
                        val lacks = HashSet<String>()
                        for (i in 1..meta.columnCount) {
                            val value = rs.getObject(i)
                            if (value == null) lacks.add(meta.getColumnName(i)) else values[meta.getColumnName(i)] = value
                        }
                        val origin = rs.getString("origin")
                        val hlc = rs.getLong("updated_hlc")
                        add(SyncRecord(rs.getString("id"), origin, hlc, hlc, false, values, lacks, origin == session.origin))
                    }
                }
            }
        }

    private fun upsert(section: String, key: String, values: Map<String, Any?>) {
        val names = listOf("id", "origin", "updated_hlc", "deleted") + values.keys
        val updates = names.drop(1).joinToString { "\"$it\" = excluded.\"$it\"" }
        val sql = "INSERT INTO ${checked(section)} (${names.joinToString { "\"$it\"" }}) VALUES (${names.joinToString { "?" }}) " +
            "ON CONFLICT(id) DO UPDATE SET $updates"
        session.connection.prepareStatement(sql).use { statement ->
            statement.setString(1, key)
            statement.setString(2, session.origin)
            statement.setLong(3, System.currentTimeMillis())
            statement.setLong(4, 0)
            values.values.forEachIndexed { i, value -> statement.setObject(i + 5, value) }
            statement.executeUpdate()
        }
    }

    private fun delete(section: String, key: String) {
        session.connection.prepareStatement(
            "UPDATE ${checked(section)} SET deleted = 1, origin = ?, updated_hlc = ? WHERE id = ?",
        ).use {
            it.setString(1, session.origin)
            it.setLong(2, System.currentTimeMillis())
            it.setString(3, key)
            it.executeUpdate()
        }
    }

    private fun mirroredDigest(): String? =
        session.connection.prepareStatement("SELECT content_sha256 FROM json_mirror WHERE name = ?").use {
            it.setString(1, path.fileName.toString())
            it.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }

    /** Records [text] as the file content the records now stand for. */
    private fun remember(text: String) {
        session.connection.prepareStatement(
            "INSERT OR REPLACE INTO json_mirror (name, json_size, json_mtime_ns, synced_utc, malformed, content_sha256) " +
                "VALUES (?, ?, ?, ?, 0, ?)",
        ).use {
            it.setString(1, path.fileName.toString())
            it.setLong(2, text.toByteArray().size.toLong())
            it.setLong(3, runCatching { Files.getLastModifiedTime(path).toInstant().toEpochMilli() * 1_000_000 }.getOrDefault(0L))
            it.setLong(4, System.currentTimeMillis())
            it.setString(5, digest(text))
            it.executeUpdate()
        }
    }

    private fun writeAtomically(text: String) {
        val temporary = path.resolveSibling(".${path.fileName}.${UUID.randomUUID()}.tmp")
        try {
            Files.writeString(temporary, text)
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    companion object {
        /** A record key made of [fields]: stable whatever their order, with null apart from "". */
        fun keyOf(fields: Map<String, String?>): String =
            JsonObject(fields.toSortedMap().mapValues { (_, v) -> v?.let(::JsonPrimitive) ?: JsonNull }).toString()
    }
}
