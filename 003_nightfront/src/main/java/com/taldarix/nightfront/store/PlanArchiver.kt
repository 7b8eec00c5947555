package com.taldarix.nightfront.store

import com.taldarix.nightfront.app.Notices
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.util.zip.GZIPOutputStream

/**
 * Archives exported plans, gzipped, into the shared plans store under their
 * content digest.
 */
object PlanArchiver {
    /** The content digest this app names an archived plan under. */
    fun digest(bytes: ByteArray): String = contentDigest(bytes)

    /**
     * Saves [bytes] as one exported plan under its content digest, grouped
     * under the export [fileName] and labelled with the planner that produced
     * it, its [kind], and its [night]. A plan whose digest is already stored
     * is left as it is. Returns the digest, or null when there is no shared
     * store or the write failed; both cases are noted.
     */
    fun archive(
        context: Path,
        kind: String,
        night: LocalDate?,
        fileName: String,
        bytes: ByteArray,
        plannerId: String? = null,
        variantId: String? = null,
        exported: Instant = Instant.now(),
    ): String? {
        try {
            // A null here means this config has no shared store. It is not an error, so it only
            // posts a notice.
            val shared = SharedStores.open(context, "plans")
            if (shared == null) {
                Notices.post(Notices.of("the plan archive copy of $fileName", "this config has no shared store"))
                return null
            }
            val digest = digest(bytes)
            // Only the first export of given bytes is stored. A later export with the same digest
            // keeps the earlier row's file name, night and planner.
            shared.write(false) { store ->
                if (!store.contains("plan_export", digest)) {
                    store.upsert(
                        "plan_export", digest,
                        mapOf(
                            "kind" to kind,
                            "night_date" to night?.toString(),
                            "exported_utc" to exported.toEpochMilli(),
                            "file_name" to fileName,
                            "planner" to plannerId,
                            "variant_id" to variantId,
                            "size_bytes" to bytes.size.toLong(),// the uncompressed size
                            "plan_gz" to bytes.gzip(),
                        ),
                    )
                }
            }
            // The digest is returned even when the row already existed and nothing was written.
            return digest
        } catch (e: SharedStore.ReadOnlyException) {
            // This branch comes before the general Exception branch, so a read-only store gets its
            // own notice and no log warning.
            Notices.post(Notices.of("the plan archive copy of $fileName", "the shared store is read-only"))
            return null
        } catch (e: Exception) {
            Notices.post(Notices.of("the plan archive copy of $fileName", "the write failed: ${e.javaClass.simpleName}"))
            // Only unexpected failures are logged, with the exception itself.
            StoreLog.warn("shared store: could not archive $fileName for ${context.fileName}: $e")
            return null
        }
    }

    /** Gzips [this]. */
    fun ByteArray.gzip(): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(this) }
        // The stream is read only after use has closed the gzip stream, which writes the trailer.
        // Reading it earlier would give truncated gzip data.
        return out.toByteArray()
    }
}
