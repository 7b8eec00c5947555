package com.taldarix.nightfront.app

import com.taldarix.nightfront.store.StoreSchema
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.walk

/**
 * One file that moves NightFront to another computer: the app's settings, the open session config
 * with its shared stores, and (unless left out) the sky gallery folder. Paths under the home folder
 * are kept relative to it, so they land under the new computer's home.
 */
object MoveBundle {
    @Serializable
    private data class Manifest(val config: String? = null, val gallery: String? = null)

    private const val MANIFEST = "bundle.json"
    private const val SETTINGS = "settings.json"

    private val home: Path get() = Path.of(System.getProperty("user.home"))

    /** Writes the bundle to [target]; returns how many files it holds. */
    fun export(target: Path, config: Path?, gallery: Path?): Int {
        val files = LinkedHashMap<String, Path>()
        if (Files.exists(AppMessages.file)) files[SETTINGS] = AppMessages.file
        config?.takeIf { Files.isRegularFile(it) }?.let { file ->
            (listOf(file) + storesOf(file)).filter { Files.isRegularFile(it) }
                .forEach { files["config/${it.fileName}"] = it }
        }
        gallery?.takeIf { Files.isDirectory(it) }?.let { root ->
            root.walk().filter { it.isRegularFile() }
                .forEach { files["gallery/${root.relativize(it).joinToString("/")}"] = it }
        }
        val manifest = Manifest(config?.let(::portable), gallery?.takeIf { Files.isDirectory(it) }?.let(::portable))
        target.toAbsolutePath().parent?.let(Files::createDirectories)
        ZipOutputStream(Files.newOutputStream(target)).use { zip ->
            zip.putNextEntry(ZipEntry(MANIFEST))
            zip.write(Json.encodeToString(Manifest.serializer(), manifest).toByteArray())
            for ((name, file) in files) {
                zip.putNextEntry(ZipEntry(name))
                Files.copy(file, zip)
            }
        }
        return files.size
    }

    /**
     * Puts the bundle's files in place under this computer's home and points the settings at the
     * config; returns the config's new path, if the bundle holds one.
     */
    fun import(bundle: Path): Path? {
        val entries = LinkedHashMap<String, ByteArray>()
        ZipInputStream(Files.newInputStream(bundle)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
        }
        val manifest = Json.decodeFromString(Manifest.serializer(), String(entries[MANIFEST] ?: error("$bundle is not a NightFront bundle")))
        val configFolder = manifest.config?.let { placed(it).parent }
        val galleryFolder = manifest.gallery?.let(::placed)
        for ((name, bytes) in entries) {
            val target = when {
                name == SETTINGS -> AppMessages.file
                name.startsWith("config/") -> configFolder?.resolve(name.removePrefix("config/"))
                name.startsWith("gallery/") -> galleryFolder?.resolve(name.removePrefix("gallery/"))
                else -> null
            } ?: continue
            Files.createDirectories(target.parent)
            Files.write(target, bytes)
        }
        val config = manifest.config?.let(::placed)
        config?.let { AppMessages.putSetting(AppMessages.CONFIG_PATH, it.toString()) }
        return config
    }

    private fun storesOf(config: Path): List<Path> {
        val stem = config.fileName.toString().substringBeforeLast('.')
        return StoreSchema.kindNames.map { StoreSchema.forKind(it) }
            .map { config.toAbsolutePath().parent.resolve(it.folder).resolve(it.fileName(stem)) }
    }

    private fun portable(path: Path): String {
        val absolute = path.toAbsolutePath().normalize()
        return if (absolute.startsWith(home)) "~/" + home.relativize(absolute).joinToString("/") else absolute.toString()
    }

    private fun placed(portable: String): Path =
        if (portable.startsWith("~/")) home.resolve(portable.removePrefix("~/")) else Path.of(portable)
}
