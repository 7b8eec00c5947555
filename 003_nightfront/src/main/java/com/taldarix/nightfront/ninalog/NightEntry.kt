package com.taldarix.nightfront.ninalog

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/** One night of NINA logs: the files whose run started that night, in name (start-time) order. */
data class NightEntry(val date: LocalDate, val files: List<Path>) {
    fun sortKey(): LocalDate = date
}

/** Which nights an analysis reads: the [count] most recent ones, or picked dates. */
sealed interface AnalysisMode {
    data class RecentMode(val count: Int) : AnalysisMode {
        fun slot(): Int = count
    }

    data class Picked(val dates: Set<LocalDate>) : AnalysisMode

    companion object {
        fun default(): AnalysisMode = RecentMode(1)
    }
}

/** Where night logs and guide logs live, and the night each file belongs to. */
object FileNamer {
    private val ninaName = Regex("""^(\d{8})-(\d{6})""")
    private val phd2Name = Regex("""^PHD2_GuideLog_(\d{4}-\d{2}-\d{2})_(\d{6})\.txt$""")

    /** The `nina-logs` folder beside the config. */
    fun logDir(configFolder: Path): Path = configFolder.resolve("nina-logs")

    /** The NINA log files in [dir], sorted by name; none when the folder is missing. */
    fun logFiles(dir: Path): List<Path> {
        if (!dir.isDirectory()) return emptyList()
        return Files.list(dir).use { s -> s.filter { it.isRegularFile() && it.name.endsWith(".log") }.toList() }.sortedBy { it.name }
    }

    /** The notice shown when the selection holds no night. */
    fun noNightNotice(logDir: Path): String? = "No night log in $logDir for the selected nights."

    /**
     * The night of a NINA log: the local date of its start time less 12 h, so a run that goes past
     * midnight stays with its evening. The start is read from the name (`yyyyMMdd-HHmmss…`), else
     * from the first line's time stamp.
     */
    fun nightOf(file: Path): LocalDate? {
        val start = ninaName.find(file.name)?.let {
            LocalDateTime.parse(it.groupValues[1] + it.groupValues[2], DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        } ?: runCatching {
            Files.newBufferedReader(file).use { r -> LogAnalyzer.lineTime(r.readLine()) }
        }.getOrNull()
        return start?.minusHours(12)?.toLocalDate()
    }

    /** PHD2 guide logs (`PHD2_GuideLog_yyyy-MM-dd_HHmmss.txt`) in [dir] with their nights, only those of [dates] when given. */
    fun guideLogs(dir: Path, dates: Set<LocalDate>?): Map<Path, LocalDate> {
        if (!dir.isDirectory()) return emptyMap()
        val files = Files.list(dir).use { it.toList() }.sortedBy { it.name }
        return files.mapNotNull { f ->
            val m = phd2Name.find(f.name) ?: return@mapNotNull null
            val start = LocalDateTime.parse(m.groupValues[1] + m.groupValues[2], DateTimeFormatter.ofPattern("yyyy-MM-ddHHmmss"))
            (f to start.minusHours(12).toLocalDate()).takeIf { dates == null || it.second in dates }
        }.toMap()
    }
}

/** Hand-picked plan files. */
object FileList {
    /** Directories become the plan files (`.json`) directly inside them; files stay; repeats go. */
    fun normalize(paths: List<Path>): List<Path> = paths.flatMap { p ->
        if (p.isDirectory()) Files.list(p).use { s -> s.filter { it.isRegularFile() && it.name.endsWith(".json") }.toList() }.sortedBy { it.name }
        else listOf(p)
    }.distinctBy { it.toAbsolutePath().normalize() }
}
