package com.taldarix.nightfront.app

import com.taldarix.nightfront.forecast.CacheReport
import org.apache.logging.log4j.LogManager
import java.time.LocalDate

/** The trace of planning runs: how the ledger and forecast were used, logged at info level. */
object PlanTrace {
    private val trace = LogManager.getLogger("NightFront.trace")

    fun record(line: String) = trace.info(line)

    /** How much of the ledger belongs to the config being planned. */
    fun ledgerScope(ledger: CollectedLedger, fileLedger: CollectedLedger): String =
        "${fileLedger.entries.size} of ${ledger.entries.size} entries for this config"

    fun ledgerLine(source: String?, night: LocalDate, tonightEntries: Int, scope: String): String =
        "Ledger ${source ?: "(none)"} for the night of $night: $scope, $tonightEntries from tonight."

    fun forecastLine(report: CacheReport?, configFileName: String, forecastSource: String): String =
        "Forecast for $configFileName: $forecastSource" + (report?.warning?.let { " \u2014 $it" } ?: "")

    fun tonightLine(displayName: String, entries: List<LedgerEntry>): String =
        "'$displayName': tonight's ${entries.sumOf { it.frames + (it.pendingFrames ?: 0) }} frame(s) subtracted."
}
