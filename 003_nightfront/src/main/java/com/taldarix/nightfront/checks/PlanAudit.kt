package com.taldarix.nightfront.checks

import com.taldarix.nightfront.astro.Ephemeris
import com.taldarix.nightfront.model.NightPlan

/** Sanity checks on a finished plan. */
object PlanAudit {
    /** A night without darkness, and targets that never reach their minimum altitude in the first dark window. */
    fun warnings(plan: NightPlan): List<String> {
        val window = plan.nightWindows.firstOrNull() ?: return emptyList()
        if (window.isEmpty()) return listOf("The Sun does not get below ${plan.criteria.darkness.sunAltitudeDeg}\u00b0 on the night of ${plan.date}.")
        val times = (window.first..window.last step 900L).toList()
        return plan.targets.filter { t ->
            val limit = t.minAltitude ?: 0.0
            times.none { Ephemeris.altitude(t.entry.ra, t.entry.dec, plan.location, it) >= limit }
        }.map { "'${it.displayName}' never reaches ${it.minAltitude ?: 0.0}\u00b0 in the dark window of ${plan.date}." }
    }
}
