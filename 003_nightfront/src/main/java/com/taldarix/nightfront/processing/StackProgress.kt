package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** What one engine stage ended with: its [name], whether it [succeeded], and the verdicts on the frames it used. */
@Serializable
data class StageResult(val name: String, val succeeded: Boolean, val detail: String? = null, val verdicts: List<FrameVerdict> = emptyList())

/**
 * The record of a stacking run, kept as `stack-result.json` in its run folder ([file]) and written
 * again after every change, so a stopped or failed run leaves what it reached.
 */
class StackProgress(private val file: Path, startedAt: String) {
    /** The run as recorded: its times, its stages, and the verdicts on the frames the masters used. */
    @Serializable
    data class Record(
        val startedAt: String,
        val finishedAt: String? = null,
        val stages: List<StageResult> = emptyList(),
        val masters: List<FrameVerdict> = emptyList(),
    )

    @Volatile
    var record: Record = Record(startedAt)
        private set

    /** Why the last write failed, or null. */
    @Volatile
    var writeError: String? = null
        private set

    init { write() }

    @Synchronized
    fun record(result: StageResult) {
        record = record.copy(stages = record.stages + result, masters = record.masters + result.verdicts)
        write()
    }

    @Synchronized
    fun markFinished(at: String) {
        record = record.copy(finishedAt = at)
        write()
    }

    /** The run as recorded so far. */
    fun result(): Record = record

    private fun write() {
        writeError = RigIndexStore.write(file, json.encodeToString(record))
    }

    private companion object {
        val json = Json { prettyPrint = true }
    }
}
