package com.taldarix.nightfront.processing

import java.nio.file.Path

/** Folder names made from OBJECT names. */
object FolderNamer {
    private val unsafe = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

    /** The folder name for [objectName]: characters no file system takes become `_`; null when blank. */
    fun resolve(objectName: String?): String? =
        objectName?.replace(unsafe, "_")?.trim()?.trimEnd('.')?.takeIf { it.isNotEmpty() }

    /** Whether the path element [pathElement] is the object folder [topFolder]. */
    fun matches(pathElement: String, topFolder: String): Boolean =
        resolve(pathElement)?.equals(resolve(topFolder), ignoreCase = true) == true

    /** Folder names of a project that never name a night: its stacked and master folders, and the unit's own folder. */
    private val reserved = setOf("stacked", "masterbias", "masterdark", "masterdarkflat", "masterflat")

    /** Whether [night] may not be a night folder's name, being reserved or the unit's object folder [folderName]. */
    fun isReserved(night: String, folderName: String?): Boolean =
        night.lowercase() in reserved || (folderName != null && matches(night, folderName))
}

/** Display-safe text. */
object TextSanitizer {
    /** [text] with control characters and whitespace runs made one space, trimmed. */
    fun sanitize(text: String): String = text.replace(Regex("[\\p{Cntrl}\\s]+"), " ").trim()
}

/** Comparison key of file and folder names: case and whitespace do not count. */
object NameKey {
    fun of(fileName: String): String = fileName.replace(Regex("\\s+"), "").lowercase()
}

/** The file names a light's calibrated copies may carry. */
object AliasTable {
    private val extensions = listOf("xisf", "fits", "fit", "fts")

    // Suffixes PixInsight gives calibrated (c), cosmetic-corrected (cc) and debayered (d) frames.
    private val suffixes = listOf("", "_c", "_c_cc", "_c_d", "_c_cc_d")

    // Siril's prefix for calibrated (pre-processed) frames.
    private val prefixes = listOf("", "pp_")

    /** The light's own name, then the names of its copies under each image extension. */
    fun namesOf(path: Path): Iterable<String> {
        val name = path.fileName?.toString() ?: return emptyList()
        val base = name.substringBeforeLast('.')
        val names = LinkedHashSet<String>()
        names.add(name)
        for (prefix in prefixes) for (suffix in suffixes) for (ext in extensions) names.add("$prefix$base$suffix.$ext")
        return names
    }
}

/** Night folder names. */
object NightNames {
    /** Whether the path element [folderName] names the night [nightName]. */
    fun matches(folderName: String, nightName: String): Boolean = folderName.equals(nightName, ignoreCase = true)
}
