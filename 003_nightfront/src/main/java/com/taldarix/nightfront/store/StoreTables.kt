package com.taldarix.nightfront.store

/** The synced tables of each shared-store kind, and the bookkeeping columns every synced table opens with. */
object StoreTables {
    fun configTables(): List<String> = listOf("forecast_fetch")

    /** The plans store also holds every document table. */
    fun planTables(): List<String> = listOf("plan_export") + documentTables()

    fun documentTables(): List<String> = emptyList()

    fun carryColumns(): Collection<String> = listOf("id", "origin", "updated_hlc", "deleted")
}
