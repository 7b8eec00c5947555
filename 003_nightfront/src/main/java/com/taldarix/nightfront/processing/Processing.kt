package com.taldarix.nightfront.processing

import java.io.DataInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/** The Processing sub-records batch: the FITS subs of the checked projects, summed by filter. */
object Processing {
    /** A project folder of the Projects tree, `<root>/<rig>/<project>`. */
    data class ProjectKey(val rig: String, val project: String, val folder: Path) {
        val id: String get() = "$rig/$project"
    }

    /** One sub (FITS frame) as its header tells it. */
    data class SubRecord(val key: ProjectKey, val path: Path, val filter: String, val seconds: Double, val night: LocalDate?)

    class ProcessingBatch(private val entries: List<Entry>) {
        data class Entry(val api: String, val label: String)

        /** [projects] with their exposure seconds by filter; [raw] every sub read, of [expected]. */
        class Result(val projects: List<Project>, val raw: List<SubRecord>, val expected: Int)

        class Project(val key: ProjectKey, val series: Map<String, Double>)

        /** Reads the subs of [keys]; with an [outputRoot], writes them to `sub-records.csv` there. */
        fun run(keys: List<ProjectKey>, outputRoot: Path?, total: Int): Result {
            val raw = keys.flatMap { key -> fitsFiles(key.folder).mapNotNull { f -> read(key, f) } }
            val projects = keys.map { key ->
                val subs = raw.filter { it.key == key }
                Project(key, entries.associate { e -> e.api to subs.filter { it.filter.equals(e.api, true) }.sumOf { it.seconds } })
            }.filter { p -> raw.any { it.key == p.key } }
            outputRoot?.let { write(raw, it) }
            return Result(projects, raw, total)
        }

        companion object {
            /** Writes [raw] to `sub-records.csv` in [root]. */
            fun write(raw: List<SubRecord>, root: Path) {
                Files.createDirectories(root)
                Files.write(root.resolve("sub-records.csv"), listOf("project,file,filter,seconds,night") +
                    raw.map { "${it.key.id},${it.path.name},${it.filter},${it.seconds},${it.night ?: ""}" })
            }
        }

        private fun read(key: ProjectKey, file: Path): SubRecord? {
            val header = runCatching { fitsHeader(file) }.getOrNull() ?: return null
            val seconds = (header["EXPTIME"] ?: header["EXPOSURE"])?.toDoubleOrNull() ?: 0.0
            val night = header["DATE-OBS"]?.let { runCatching { LocalDateTime.parse(it).minusHours(12).toLocalDate() }.getOrNull() }
            return SubRecord(key, file, header["FILTER"].orEmpty(), seconds, night)
        }
    }

    /** The FITS files under [folder], at any depth. */
    fun fitsFiles(folder: Path): List<Path> =
        if (!Files.isDirectory(folder)) emptyList()
        else Files.walk(folder).use { s -> s.filter { it.isRegularFile() && it.name.lowercase().matches(Regex(".*\\.(fits?|fts)$")) }.toList() }.sorted()

    /** The keyword values of a FITS primary header (80-character cards in 2880-byte blocks, up to `END`). */
    fun fitsHeader(file: Path): Map<String, String> {
        val values = LinkedHashMap<String, String>()
        DataInputStream(Files.newInputStream(file)).use { input ->
            val block = ByteArray(2880)
            while (true) {
                input.readFully(block)
                for (i in 0 until 36) {
                    val card = String(block, i * 80, 80, Charsets.US_ASCII)
                    val key = card.take(8).trim()
                    if (key == "END") return values
                    if (card.substring(8, 10) == "= ") {
                        val raw = card.substring(10)
                        values[key] = if (raw.trimStart().startsWith("'")) raw.substringAfter('\'').substringBefore('\'').trim()
                        else raw.substringBefore('/').trim()
                    }
                }
            }
        }
    }
}

/** Sums the sub records of a batch by filter. */
object AdaptiveForecaster {
    data class Atom(val api: String, val subs: Int, val seconds: Double)

    fun sweep(raw: List<Processing.SubRecord>): List<Atom> =
        raw.groupBy { it.filter }.map { (filter, subs) -> Atom(filter, subs.size, subs.sumOf { it.seconds }) }.sortedBy { it.api }
}
