/*
 * Collects a stacking run's lines in a copy-on-write list, and keeps its summary, cancel, skip and
 * pause flags and its progress in volatile fields, so other threads can read them without locking.
 * Each setter calls onChange after its write, so the listener sees the new value. Warnings get a
 * marker prefix, while report adds its text as a plain line.
 */
package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.processing.StageResult
import java.util.concurrent.CopyOnWriteArrayList

/** The log of one stacking run as the page shows it: its lines, summary, state and master count; [onChange] follows every change. */
class StackLog(private val onChange: () -> Unit = {}) {
    private val lines = CopyOnWriteArrayList<String>()

    @Volatile var summary: String? = null
        private set
    @Volatile var cancelled = false
        private set
    @Volatile var skipped = false
        private set
    @Volatile var paused = false
        private set
    @Volatile var done = 0
        private set
    @Volatile var total = 0
        private set

    // Returns a copy, so later lines do not change a list the caller holds.
    fun lines(): List<String> = lines.toList()

    fun message(text: String) = addLine(text)

    fun warning(text: String) = addLine("⚠ $text")

    fun warn(text: String) = warning(text)

    // The detail is joined only to "failed", so a stage that succeeded reads just "name: done".
    fun stageDone(name: String, result: StageResult) =
        addLine("$name: " + if (result.succeeded) "done" else "failed" + (result.detail?.let { " — $it" } ?: ""))

    fun setSummary(text: String) { summary = text; onChange() }

    fun addLine(text: String) { lines += text; onChange() }

    fun setCancelled(flag: Boolean) { cancelled = flag; onChange() }

    fun setSkipped(flag: Boolean) { skipped = flag; onChange() }

    fun pause(flag: Boolean) { paused = flag; onChange() }

    fun report(summary: String) = addLine(summary)

    fun progress(done: Int, total: Int) { this.done = done; this.total = total; onChange() }
}
