/*
 * Holds one parsed synced-table row and reads typed values from its value map, returning null
 * instead of throwing when a key is absent or holds another type.
 */
package com.taldarix.nightfront.store

/**
 * One parsed synced-table row.
 */
class SyncRecord(
    val id: String,
    val origin: String,
    val hlc: Long,
    val firstHlc: Long,
    val isDeleted: Boolean,
    val values: Map<String, Any>,
    val newestLacks: Set<String> = emptySet(),
    /** True for rows this installation wrote. */
    val isLocal: Boolean = false,
) {
    /**
     * Same value as id.
     */
    val key: String get() = id

    /**
     * Same set as newestLacks.
     */
    val missingFields: Set<String> get() = newestLacks

    fun string(key: String): String? = getString(key)

    fun long(key: String): Long? = getLong(key)

    fun double(key: String): Double? = getDouble(key)

    fun getString(key: String): String? = values[key] as? String

    /**
     * Any Number converts, so an Int 5 reads as 5L and a Double 2.9 truncates to 2L; a String "5"
     * gives null.
     */
    fun getLong(key: String): Long? = (values[key] as? Number)?.toLong()

    /**
     * A Long 3 reads as 3.0.
     */
    fun getDouble(key: String): Double? = (values[key] as? Number)?.toDouble()

    /** The values without the carry columns. */
    val userValues: Map<String, Any>
        get() = values.filterKeys { it !in StoreTables.carryColumns() }
}
