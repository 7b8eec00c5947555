package com.taldarix.nightfront.processing

import java.nio.file.Path

/** What lights calibrated again in one batch ended with: how many were calibrated and those that failed, with the reason. */
data class BatchResult(val calibrated: Int, val failures: List<Pair<LightFrame, String>>)

/** Committing a flat blink: the flats rejected in the blink leave the master flat, which is built again from the rest. */
object BlinkCommit {
    /** A committed blink: the rebuilt [master], the flats [kept] and [moved] aside, and the lights calibrated again. */
    data class Session(val master: Path, val kept: List<Path>, val moved: List<Path>, val restaged: BatchResult)

    sealed interface CommitOutcome {
        data class CommitSuccess(val session: Session) : CommitOutcome

        data class CommitFailure(val reason: String) : CommitOutcome
    }
}

/** A processing run that a host took: the [run] and what the host answered. */
data class ProcessingExecution(val run: ProcessingRun, val receipt: String)
