package com.taldarix.nightfront.stacking

import com.taldarix.nightfront.discovery.SmallBodyRow

// One site file as loaded by a tab: its fingerprint, rows, all entries
// (`stamps`) and the load problem, if any.
class TabFileSnapshot(
    val fingerprint: String,
    val rows: List<SmallBodyRow>,
    val stamps: List<SiteStamp>,
    val problem: String?,
) {
    /**
     * If names repeat, the first match wins. Returns null when there is no match.
     */
    fun findStamp(name: String): SiteStamp? = stamps.firstOrNull { it.name == name }
    /**
     * This looks only at entries, whatever rows or problem hold.
     */
    val isEmpty: Boolean get() = stamps.isEmpty()
}
