/*
 * Carries out the Organize page's jobs on an inbox folder and a library folder, keeping no state
 * between calls, so every job rereads the disk. Most jobs begin with readFrames, narrow the
 * library's frames with isLibraryLight to plain lights outside the calibration and ignored
 * folders, and read the night-folder records with folderReads. The collected frames then go to the
 * processing planners, and the results come back as plans or as lines of text for the page. Within
 * this object, only moveAside and removeOldMasters move files themselves. planOrganize and
 * planBlinkSort return plans that the page applies separately.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.CalibrationKey
import com.taldarix.nightfront.processing.CalibrationProfile
import com.taldarix.nightfront.processing.CommitOptions
import com.taldarix.nightfront.processing.DestinationResolver
import com.taldarix.nightfront.processing.FileMover
import com.taldarix.nightfront.processing.FolderNamer
import com.taldarix.nightfront.processing.FolderReadResult
import com.taldarix.nightfront.processing.FrameReaders
import com.taldarix.nightfront.processing.FrameRemovalPlanner
import com.taldarix.nightfront.processing.FrameVerdict
import com.taldarix.nightfront.processing.ImageFormats
import com.taldarix.nightfront.processing.InboxSorter
import com.taldarix.nightfront.processing.LightFrame
import com.taldarix.nightfront.processing.LightsFolderListing
import com.taldarix.nightfront.processing.NightDates
import com.taldarix.nightfront.processing.NightFiler
import com.taldarix.nightfront.processing.NightFolderAudit
import com.taldarix.nightfront.processing.NightFolderRecord
import com.taldarix.nightfront.processing.NightMessages
import com.taldarix.nightfront.processing.PutBackPlanner
import com.taldarix.nightfront.processing.RemovalMessages
import com.taldarix.nightfront.processing.RowAssigner
import com.taldarix.nightfront.processing.StackedMasterRecord
import com.taldarix.nightfront.processing.StagedFrameMover
import com.taldarix.nightfront.processing.VerdictDecision
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

/**
 * The Organize page's jobs on an inbox and a library folder: the library holds the night folders
 * (`<night>\Lights_Session_N\`), the object folders, the ignored folders and `Calibration\` (masters
 * and `Flats_Session_N\`).
 */
object OrganizeJobs {
    /**
     * The resolver's calibration folder name, used so this object and the planners agree on which
     * top-level library folder holds calibration files.
     */
    const val CALIBRATION = DestinationResolver.CALIBRATION

    /** The frames of the supported image files under [folder], hidden folders left out. */
    fun readFrames(folder: Path): List<LightFrame> {
        // A missing path or a plain file yields no frames, so a job on an unset or deleted folder
        // sees an empty list instead of Files.walk failing.
        if (!Files.isDirectory(folder)) return emptyList()
        // The walk stream is closed by use. The extension check takes the lowercased text after
        // the last dot ("M31.FITS" gives "fits", no dot gives ""). Each path component below the
        // folder is checked, so .cache/a.fits and .a.fits are skipped. Sorting gives a stable path
        // order.
        val files = Files.walk(folder).use { walk ->
            walk.filter { Files.isRegularFile(it) && it.fileName.toString().substringAfterLast('.', "").lowercase() in ImageFormats.extensions }
                .filter { p -> folder.relativize(p).none { it.toString().startsWith(".") } }
                .sorted().toList()
        }
        // Files for which the frame reader returns null are dropped.
        return files.mapNotNull { FrameReaders.shared().read(it) }
    }

    /** The night folders' records under [library] (keyed by folder name). */
    fun folderReads(library: Path): Map<String, FolderReadResult> =
        NightFolderRecord.readRecords(library, LightsFolderListing.list(library)) ?: emptyMap()

    /** The filing rules for frames of [objectName]: no visit reservations, nights by [zone]. */
    fun filingContext(objectName: String?, zone: ZoneId): NightFiler.Context =
        NightFiler.Context.create(FolderNamer.resolve(objectName) ?: "unnamed", null, zone)

    /**
     * A frame counts as a library light when it is a non-master LIGHT, its first folder below the
     * library is not the calibration folder, and no path component, file name included, equals the
     * ignored name ignoring case. For example, library/M31/IGNORED/a.fits is excluded when ignored
     * is "Ignored". The frame must lie under library for relativize to make sense.
     */
    private fun isLibraryLight(frame: LightFrame, library: Path, ignored: String): Boolean =
        frame.type == CalibrationKey.LIGHT && !frame.isMaster &&
            library.relativize(frame.path).let { rel -> rel.firstOrNull()?.toString() != CALIBRATION && rel.none { it.toString().equals(ignored, true) } }

    /**
     * Plans an Organize pass: the inbox lights are filed into their nights, each with the flat
     * set (flats of one night) nearest its night that has its filter; inbox flats are copied to
     * `Flats_Session_N`, masters to their master folders.
     */
    fun planOrganize(inbox: Path, library: Path, ignored: String, zone: ZoneId): DestinationResolver.Plan {
        // The inbox is read once, and its frames supply the flats, the lights and the masters
        // below.
        val inboxFrames = readFrames(inbox)
        val reads = folderReads(library)
        // Non-master flats are grouped by local night date in zone. Flats without DATE-OBS share
        // the null key, which later becomes the "undated" set.
        val flatSets = inboxFrames.filter { it.type == CalibrationKey.FLAT && !it.isMaster }
            .groupBy { flat -> flat.dateObs?.let { NightDates.localDate(it, zone) } }
        val lights = inboxFrames.filter { it.type == CalibrationKey.LIGHT && !it.isMaster }.map { light ->
            val night = light.dateObs?.let { NightDates.localDate(it, zone) }
            val filter = light.filter.orEmpty()
            // Only groups holding a flat of the light's filter are considered, compared ignoring
            // case with a missing filter treated as "". The nearest night wins: for a light on
            // epoch day 100, groups on days 98 and 103 give distances 2 and 3, so 98 is chosen. An
            // undated group or undated light scores Long.MAX_VALUE.
            val set = flatSets.filter { (_, flats) -> flats.any { it.filter.orEmpty().equals(filter, true) } }
                .minByOrNull { (date, _) -> if (date == null || night == null) Long.MAX_VALUE else abs(date.toEpochDay() - night.toEpochDay()) }
            // A filing may be null. In that case the light's night falls back to its own DATE-OBS
            // date.
            val filing = NightFiler.filing(library, light.dateObs, filingContext(light.target, zone), reads)
            // The night comes from the filing's folder name when that parses as an ISO date, and
            // otherwise from DATE-OBS. Flats are narrowed to the chosen set's flats of the light's
            // filter, tagged with the filter in upper case. The set is labelled Flats_<date> or
            // Flats_undated.
            DestinationResolver.LightInput(
                path = light.path,
                night = filing?.folderName?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: night,
                flats = set?.value.orEmpty().filter { it.filter.orEmpty().equals(filter, true) }
                    .map { DestinationResolver.FlatRef(it.path, filter.uppercase()) },
                objectName = light.target,
                flatSet = set?.let { "Flats_${it.key ?: "undated"}" },
                isInbox = true,
                filing = filing,
                dateObsMillis = light.dateObs?.toEpochMilli(),
            )
        }
        // Lights already in the library also enter the plan, with no flats, no filing and isInbox
        // left at its default.
        val onDisk = readFrames(library).filter { isLibraryLight(it, library, ignored) }.map { light ->
            DestinationResolver.LightInput(
                path = light.path,
                night = light.dateObs?.let { NightDates.localDate(it, zone) },
                flats = emptyList(),
                objectName = light.target,
                dateObsMillis = light.dateObs?.toEpochMilli(),
            )
        }
        // Flat sessions and masters live under the library's calibration folder.
        val sessionsRoot = library.resolve(CALIBRATION)
        // Maps each Flats session number to the names listed in its folder. Names that
        // flatsSessionNumber cannot number are skipped, and a folder that cannot be listed
        // contributes an empty set.
        val existingFlats = (LightsFolderListing.list(sessionsRoot) ?: emptyList()).mapNotNull { name ->
            DestinationResolver.flatsSessionNumber(name)?.let { number ->
                number to (LightsFolderListing.list(sessionsRoot.resolve(name)) ?: emptyList()).toSet()
            }
        }.toMap()
        // Inbox and on-disk lights are planned together. Masters come only from the inbox, and the
        // reject, supersede, scan-failure and pre-audit inputs are all passed empty or null.
        return DestinationResolver.planSession(
            lightsRoot = library,
            sessionsRoot = sessionsRoot,
            lights = lights + onDisk,
            existingFlatNames = existingFlats,
            masterSources = inboxFrames.filter { it.isMaster }.map { it.calibrationKey to it.path },
            rejectedLights = emptyList(),
            rejectFolderName = ignored,
            scanFailedSessions = emptySet(),
            supersede = DestinationResolver.SupersedeInput.EMPTY,
            ambiguousObjects = null,
            folderNameFor = FolderNamer::resolve,
            folderReads = reads,
            takenByNewer = null,
            preAuditedFolders = null,
        )
    }

    /** The plan in words: one line per session, the moves and copies, then the plan's notes. */
    fun describePlan(plan: DestinationResolver.Plan): List<String> =
        plan.sessions.map { "Session ${it.number}${if (it.isNew) " (new)" else ""}: ${it.countMovedLights(plan)} light(s) to move, flats ${it.flatSetsLabel()}" } +
            plan.moves.map { "Move ${it.from.fileName} → ${it.to}" } +
            plan.copies.map { "Copy ${it.from.fileName} → ${it.to}" } + plan.notes

    /** Plans the sort of a blinked inbox: frames named in [rejected] go to the ignored folder. */
    fun planBlinkSort(inbox: Path, library: Path, ignored: String, rejected: Set<Path>, zone: ZoneId): InboxSorter.Plan {
        // Calibration frames are left out, so only the remaining frames are sorted.
        val frames = readFrames(inbox).filter { !it.isCalibration }
        // The first frame with a target names the object, and that one filing context is used for
        // the whole inbox.
        val objectName = frames.firstNotNullOfOrNull { it.target }
        // Only rejected paths get a verdict entry, keyed by their normalized form, and rulesActive
        // is off for this sort.
        return InboxSorter.plan(
            inbox = inbox,
            frames = frames.map { InboxSorter.InboxFrame(it.path, it.target, it.dateObs) },
            verdicts = rejected.associate { it.normalize() to InboxSorter.Verdict.REJECTED },
            ignoredFolder = ignored,
            lightsRoot = library,
            rulesActive = false,
            folderNameFor = { FolderNamer.resolve(it) ?: "unnamed" },
            filingRules = filingContext(objectName, zone),
        )
    }

    /** The audit of the night records, the put-backs of loose lights and the night summary. */
    fun auditNights(library: Path, ignored: String): List<String> {
        // Records and library lights are each read once and shared by the audit, the put-back plan
        // and the summary.
        val reads = folderReads(library)
        val lights = readFrames(library).filter { isLibraryLight(it, library, ignored) }
        // The audit compares the night records with the folders that actually hold library lights.
        val audit = NightFolderAudit.audit(reads, NightFolderAudit.relativeFolders(library, lights.map { it.path }))
        val nights = NightFolderRecord.collectNights(reads)
        // A light is loose when its top-level folder has no night record.
        val loose = lights.filter { light -> NightFolderAudit.topLevelFolder(library, light.path) !in nights }
        // Each loose light goes in with its DATE-OBS in epoch milliseconds, or null when it has
        // none.
        val found = PutBackPlanner.planPutBacks(library, reads, loose.map { it.path to it.dateObs?.toEpochMilli() }, emptySet())
        val findings = audit.findings.map { finding ->
            val label = NightFiler.folderLabel(library.resolve(finding.folder))
            when (finding) {
                is NightFolderAudit.OtherNight -> NightMessages.describeDuplicateNightRecord(label, finding.night, null)
                is NightFolderAudit.NoRecord -> NightMessages.describeMissingNightRecord(label, finding.folder)
                is NightFolderAudit.Unusable -> NightMessages.describeUnreadableNightRecord(label)
                is NightFolderAudit.UnreadableNight -> NightMessages.describeStillReadRecord(label)
            }
        }
        // Each light contributes its folder's night (null when the folder has no record) and
        // whether it has a DATE-OBS, for the summary.
        val pairs = lights.map { light -> nights[NightFolderAudit.topLevelFolder(library, light.path)] to (light.dateObs != null) }
        val putBacks = found.putBack.map { (path, pb) -> "${path.fileName} goes back into ${pb.folderName}" }
        // Zero counts are dropped, and positive counts become one message each.
        val flat = listOfNotNull(
            found.stayFlat.takeIf { it > 0 }?.let(NightMessages::flatPutBackOnce),
            found.duplicated.takeIf { it > 0 }?.let(NightMessages::flatSameDateObs),
        )
        // The output order is summary, audit findings, put-backs, then the flat notes.
        return NightMessages.summarizeNights(pairs, nights.values.toSet(), true, null) + findings + putBacks + flat
    }

    /** Files [frames] into their night folders under [library]; one line per night folder. */
    fun fileNights(library: Path, frames: List<LightFrame>, zone: ZoneId): List<String> {
        val reads = folderReads(library)
        // Frames for which NightFiler gives no filing are dropped before grouping.
        val filings = frames.mapNotNull { NightFiler.filing(library, it.dateObs, filingContext(it.target, zone), reads) }
        // Filings are grouped so that each night folder gets one line describing its listing
        // result.
        return NightFiler.groupByFolder(filings).map { (folder, result) ->
            val label = NightFiler.folderLabel(folder)
            when (result) {
                NightFiler.ListingResult.Listed -> "$label: night record written"
                is NightFiler.ListingResult.Refused -> result.reason
                is NightFiler.ListingResult.Unlisted -> result.reason
            }
        }
    }

    /** Plans moving aside the original light of the rejected [calibrated] frame. */
    fun planRemoval(calibrated: Path, library: Path, ignored: String): FrameRemovalPlanner.RemovalOutcome {
        // The removal planner is given every library light as a possible original of the
        // calibrated frame.
        val lights = readFrames(library).filter { isLibraryLight(it, library, ignored) }
        val refs = lights.map { FrameRemovalPlanner.LightRef(it.path, it.target, null, it.dateObs?.toEpochMilli()) }
        // The rejected verdict uses the calibrated file's path string for both its first and third
        // arguments.
        val verdict = FrameVerdict(calibrated.toString(), VerdictDecision.REJECTED, calibrated.toString())
        // Folders holding a night record are passed to the planner as held nights.
        val held = NightFolderRecord.collectNights(folderReads(library)).keys
        // The trailing lambda lets the planner read DATE-OBS of any path it asks about.
        return FrameRemovalPlanner.planRemoval(verdict, refs, ignored, library, false, FrameRemovalPlanner.Nights(heldFolders = held)) {
            StagedFrameMover.readDateObs(it)
        }
    }

    /** Carries out a removal: the original moves into its ignored folder. */
    fun moveAside(removal: FrameRemovalPlanner.RemovalOutcome.Removal): Path =
        FileMover.move(removal.original, removal.destination, CommitOptions())

    /** Joins the library's lights to their calibrated copies under [calibrated]. */
    fun matchCopies(library: Path, calibrated: Path, ignored: String): StagedFrameMover.CopyJoin {
        // Only the light paths are joined. The lambdas give no extra candidates and no value, and
        // CopyNights is empty.
        val lights = readFrames(library).filter { isLibraryLight(it, library, ignored) }.map { it.path }
        val nights = StagedFrameMover.CopyNights.empty
        return StagedFrameMover.joinForCopy(
            lights, StagedFrameMover.filesUnder(calibrated) ?: emptyMap(), { emptyList() }, { null }, nights,
            StagedFrameMover.DateRules.defaults,
        )
    }

    /**
     * Counts the library's lights into the rows given as `filter exposure` pairs ("L 300, R 300"),
     * of one target named after the library.
     */
    fun countRows(library: Path, ignored: String, rows: String, zone: ZoneId): List<String> {
        val lights = readFrames(library).filter { isLibraryLight(it, library, ignored) }
        // Pools are keyed per night by the local date string of DATE-OBS, and frames without
        // DATE-OBS give a null night.
        val pools = RowAssigner.buildPools(lights, { f -> f.dateObs?.let { NightDates.localDate(it, zone)?.toString() } }, null) { it }
        // Each comma-separated row needs a filter and an integer exposure, and further tokens are
        // ignored. "L 300" gives filter L with 300 s, while "R" or "L 300s" is dropped because no
        // integer exposure can be read.
        val refs = rows.split(',').mapNotNull { row ->
            val parts = row.trim().split(Regex("\\s+"))
            val exposure = parts.getOrNull(1)?.toIntOrNull() ?: return@mapNotNull null
            RowAssigner.RowRef(row.trim(), parts[0], exposure, 0, 0, 0)
        }
        // One target is named after the library folder, which gives an empty name for a root path.
        val target = RowAssigner.TargetRef(library, library.fileName?.toString().orEmpty(), refs)
        val assignment = RowAssigner.assign(pools, listOf(target), emptyList())
        // The result lists the pool lines first, then each row proposal followed by its nights
        // indented, then the unmatched notes.
        return pools.map { "${it.objectName ?: "?"} ${it.key.filter} ${it.key.exposureSec}s${it.key.gain?.let { g -> " gain $g" }.orEmpty()}: ${it.count} light(s)" } +
            assignment.rows.flatMap { proposal ->
                listOf("Row ${proposal.row.filterName} ${proposal.row.exposureSec}s: ${proposal.lights} light(s), ${proposal.newSeconds} s") +
                    proposal.nights.map { "  " + NightMessages.describeNightEntry(it) }
            } + assignment.unmatched
    }

    /** The files of [project]'s masters that an older build stacked over several nights (retired, still on disk). */
    fun oldMasterFiles(project: Path, ignored: String): List<Path> =
        ProcessingJobs.review(project, ignored, CalibrationProfile.PIXINSIGHT, false).masters.retiredOnDisk
            .flatMap { master -> master.paths.map { StackedMasterRecord.resolvePath(project, it) } }
            .distinct()

    /** Removes [files] to the Recycle Bin where the desktop has one, else into the project's `.removed` folder. */
    fun removeOldMasters(project: Path, files: List<Path>): String =
        RemovalMessages.removeFiles(files) { file ->
            val desktop = if (java.awt.Desktop.isDesktopSupported()) java.awt.Desktop.getDesktop() else null
            // Desktop support and the trash action are checked for each file. When either is
            // missing, the file is moved into .removed instead.
            if (desktop?.isSupported(java.awt.Desktop.Action.MOVE_TO_TRASH) == true) {
                // A false return from moveToTrash is turned into an exception thrown from the
                // callback, so a refusal is not passed over silently.
                if (!desktop.moveToTrash(file.toFile())) throw java.io.IOException("the Recycle Bin refused it")
            } else {
                // The file keeps its path relative to the project, so project/M31/master.xisf goes
                // to project/.removed/M31/master.xisf. The file must lie under project.
                FileMover.move(file, project.resolve(".removed").resolve(project.relativize(file)), CommitOptions())
            }
        }
}
