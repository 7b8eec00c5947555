package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.FilterType
import kotlinx.serialization.Serializable
import java.io.File
import java.time.LocalDate

/** Frames already shot, as the NINA plugin records them; [source] names the ledger file. */
@Serializable
data class CollectedLedger(val source: String? = null, val entries: List<LedgerEntry> = emptyList())

/** Frames of one target and filter at one exposure on one night ([night] ISO date); [configPath] the config they were shot for. */
@Serializable
data class LedgerEntry(
    val target: String,
    val filter: String,
    val exposureSeconds: Int,
    val frames: Int,
    val night: String,
    val pendingFrames: Int? = null,
    val configPath: String? = null,
)

/** A target as the ledger matches it: [key] its normalized display name, [name] its config name. */
data class TargetIdentity(val key: String, val name: String, val planned: Boolean = true)

class TargetIdentities private constructor(private val byKey: Map<String, TargetIdentity>) {
    /** The identity whose key is the entry's normalized name, null if none. */
    fun identify(entry: LedgerEntry): TargetIdentity? = byKey[normalizeName(entry.target)]

    companion object {
        /** Planned identities win over unplanned ones of the same key. */
        fun of(list: List<TargetIdentity>): TargetIdentities =
            TargetIdentities(list.sortedBy { it.planned }.associateBy { it.key })
    }
}

/** Trim, collapse blanks, ignore case. */
fun normalizeName(name: String): String = name.trim().replace(Regex("\\s+"), " ").lowercase()

fun normalizeLedger(ledger: CollectedLedger): CollectedLedger =
    ledger.copy(entries = ledger.entries.map { it.copy(target = it.target.trim(), filter = it.filter.trim()) })

/** The entries shot for this config file (entries naming no config count for any). */
fun ledgerForConfig(ledger: CollectedLedger, canonicalConfigPath: String): CollectedLedger =
    ledger.copy(
        entries = ledger.entries.filter { e ->
            e.configPath == null || runCatching { File(e.configPath).canonicalPath }.getOrNull() == canonicalConfigPath
        },
    )

private fun nightOf(entry: LedgerEntry): LocalDate? = runCatching { LocalDate.parse(entry.night) }.getOrNull()

fun ledgerBefore(ledger: CollectedLedger, night: LocalDate): CollectedLedger =
    ledger.copy(entries = ledger.entries.filter { nightOf(it)?.isBefore(night) == true })

fun ledgerTonight(ledger: CollectedLedger, night: LocalDate): CollectedLedger =
    ledger.copy(entries = ledger.entries.filter { nightOf(it) == night })

fun unmatchedLedgerNames(ledger: CollectedLedger, identities: TargetIdentities): Iterable<String> =
    ledger.entries.filter { identities.identify(it) == null }.map { it.target }.distinct()

fun unplannedLedgerNames(ledger: CollectedLedger, identities: TargetIdentities): Iterable<String> =
    ledger.entries.filter { identities.identify(it)?.planned == false }.map { it.target }.distinct()

/** Seconds shot (and pending) for the target's filter. */
fun collectedSeconds(ledger: CollectedLedger, identities: TargetIdentities, identity: TargetIdentity, filter: FilterType): Int =
    ledger.entries
        .filter { it.filter == filter.value && identities.identify(it) == identity }
        .sumOf { (it.frames.coerceAtLeast(0) + (it.pendingFrames ?: 0).coerceAtLeast(0)) * it.exposureSeconds.coerceAtLeast(0) }
