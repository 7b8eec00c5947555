package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.ScheduleRules
import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SiteEntryConfig
import com.taldarix.nightfront.model.PanelStatus
import com.taldarix.nightfront.stacking.ChangeCounts
import com.taldarix.nightfront.stacking.SiteChange
import com.taldarix.nightfront.stacking.SiteConfigMerger
import com.taldarix.nightfront.stacking.SiteStamp
import com.taldarix.nightfront.stacking.TabFileSnapshot
import com.taldarix.nightfront.store.contentDigest
import kotlinx.serialization.json.Json
import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * The open session config as the Targets page edits it: the edits stay in [config] until [save]
 * writes the file; [saveState] and [message] make the tab's status line.
 */
class TargetsFile(val file: File) {
    private val firstText = file.readText()
    var config: SessionConfig by mutableStateOf(json.decodeFromString(SessionConfig.serializer(), firstText))
        private set

    /** The config as it was last read or written; the sites merge compares against it. */
    var committed: SessionConfig = config
        private set
    var saveState by mutableStateOf(FileSaveState.No)
        private set
    var message by mutableStateOf<String?>("Loaded ${file.name}")

    /** The file as this tab last read or wrote it. */
    var snapshot: TabFileSnapshot = snapshotOf(firstText, config)
        private set

    /** Reads the file again, dropping the edits not saved. */
    fun reload() {
        val text = file.readText()
        config = json.decodeFromString(SessionConfig.serializer(), text)
        committed = config
        snapshot = snapshotOf(text, config)
        saveState = FileSaveState.No
        message = "Reloaded ${file.name} from disk"
    }

    fun edit(what: String, change: (SessionConfig) -> SessionConfig) {
        config = change(config)
        saveState = FileSaveState.Yes
        message = what
    }

    fun editTarget(index: Int, what: String, change: (TargetConfig) -> TargetConfig) =
        edit(what) { c -> c.copy(targets = c.targets.mapIndexed { i, t -> if (i == index) change(t) else t }) }

    /** The targets with the statuses their reservations give them now. */
    fun shownTargets(nowEpochSec: Long = System.currentTimeMillis() / 1000): List<TargetConfig> =
        ScheduleRules.applyStatuses(config.targets, config.reservations, nowEpochSec)

    /** "→ Active" / "→ Planned": the target's status turned the other way. */
    fun switchStatus(index: Int) {
        val target = shownTargets()[index]
        val status = if (target.status == PanelStatus.ACTIVE) PanelStatus.PLANNED else PanelStatus.ACTIVE
        editTarget(index, "${target.label ?: target.name} is now ${status.name.lowercase()}") {
            it.copy(status = status, active = status == PanelStatus.ACTIVE || it.active)
        }
    }

    fun save() {
        write(config)
        message = "Saved ${file.name} at ${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))}"
    }

    /** Writes [merged] as the file's new content (it becomes what is shown and committed). */
    fun write(merged: SessionConfig) {
        val text = json.encodeToString(SessionConfig.serializer(), merged)
        file.writeText(text)
        snapshot = snapshotOf(text, merged)
        config = merged
        committed = merged
        saveState = FileSaveState.No
    }

    /** The config now on disk with its snapshot; the snapshot's fingerprint differs from [snapshot]'s when another writer changed the file. */
    fun readDisk(): Pair<SessionConfig, TabFileSnapshot> {
        val text = file.readText()
        val disk = json.decodeFromString(SessionConfig.serializer(), text)
        return disk to snapshotOf(text, disk)
    }

    /** How many sites the disk's file added, edited and deleted since this tab read it. */
    fun siteChangesOnDisk(disk: SessionConfig, diskSnapshot: TabFileSnapshot): ChangeCounts {
        val before = committed.sites.orEmpty().associateBy(::siteName)
        val now = disk.sites.orEmpty().associateBy(::siteName)
        val added = now.keys.count { it !in before }
        val deleted = before.keys.count { diskSnapshot.findStamp(it) == null }
        val edited = before.count { (name, entry) -> now[name]?.let { it != entry } == true }
        return ChangeCounts(added + edited + deleted, added, edited, deleted)
    }

    /**
     * The disk's sites with this tab's site edits merged in field by field ([SiteConfigMerger]); the sites
     * this tab added follow. This tab's entries pair with the committed ones by position (sites are
     * only edited and added here).
     */
    fun mergedSites(disk: SessionConfig): List<SiteEntryConfig> {
        val before = committed.sites.orEmpty()
        val mine = config.sites.orEmpty()
        val home = config.site.let { LocationConfig(it.name, it.latitude, it.longitude, it.elevationM, it.timezone) }
        val merged = disk.sites.orEmpty().map { entry ->
            val i = before.indexOfFirst { siteName(it) == siteName(entry) }
            if (i < 0 || i >= mine.size) entry
            else SiteConfigMerger.mergeChanges(entry, changeOf(before[i]), changeOf(mine[i]), home, false)
        }
        val diskNames = disk.sites.orEmpty().map(::siteName).toSet()
        return merged + mine.drop(before.size).filter { siteName(it) !in diskNames }
    }

    companion object {
        fun siteName(entry: SiteEntryConfig): String = entry.displayName ?: entry.location?.displayName ?: ""

        fun changeOf(e: SiteEntryConfig) = SiteChange(
            siteName(e), e.location?.latitude ?: 0.0, e.location?.longitude ?: 0.0, e.location?.elevationM,
            e.location?.timezoneId ?: "", e.location?.elevationSource, e.horizon, e.limitingMagnitude, e.sequenceName,
            e.sequence.orEmpty(), e.siteExtras.orEmpty(),
        )

        private fun snapshotOf(text: String, config: SessionConfig) = TabFileSnapshot(
            contentDigest(text.toByteArray()), emptyList(), config.sites.orEmpty().map { SiteStamp(siteName(it)) }, null,
        )

        private val json = Json { ignoreUnknownKeys = true; isLenient = true; prettyPrint = true }
    }
}
