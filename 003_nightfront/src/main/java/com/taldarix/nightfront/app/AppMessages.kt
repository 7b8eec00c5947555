package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path

/**
 * The app's settings store, `~/.config/nightfront/settings.json`: the output folder chosen for
 * each system (by system key) and the named settings (paths of outside programs, service
 * addresses, folders). Read from the file at each call and written at each change, so every
 * window and run sees the same values.
 */
object AppMessages {
    @Serializable
    data class Stored(
        val outputPaths: Map<String, String> = emptyMap(),
        val settings: Map<String, String> = emptyMap(),
    )

    /** The astrometry.net account of the user. */
    class AstrometryNet(private val key: String) {
        fun apiKey(): String = key
    }

    class Preferences(private val settings: Map<String, String>) {
        /** Null while no API key is set. */
        fun astrometryNet(): AstrometryNet? =
            settings[ASTROMETRY_API_KEY]?.takeIf { it.isNotBlank() }?.let(::AstrometryNet)
    }

    const val ASTROMETRY_API_KEY = "astrometry.apiKey"

    /** The path of the open session config. */
    const val CONFIG_PATH = "config.path"

    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    val file: Path get() = Path.of(System.getProperty("user.home"), ".config", "nightfront", "settings.json")

    /** What is stored now; an unreadable or missing file counts as empty. */
    @Synchronized
    fun store(): Stored = runCatching {
        json.decodeFromString(Stored.serializer(), Files.readString(file))
    }.getOrElse { Stored() }

    fun preferences(): Preferences = Preferences(store().settings)

    /** Sets the output folder of the system [key]; null removes it. */
    @Synchronized
    fun put(key: String, value: String?) = write(store().let { it.copy(outputPaths = it.outputPaths.with(key, value)) })

    fun setting(name: String): String? = store().settings[name]?.takeIf { it.isNotBlank() }

    /** Sets the named setting; null or blank removes it. */
    @Synchronized
    fun putSetting(name: String, value: String?) =
        write(store().let { it.copy(settings = it.settings.with(name, value?.takeIf { v -> v.isNotBlank() })) })

    private fun Map<String, String>.with(key: String, value: String?): Map<String, String> =
        if (value == null) this - key else this + (key to value)

    private fun write(stored: Stored) {
        Files.createDirectories(file.parent)
        Files.writeString(file, json.encodeToString(Stored.serializer(), stored))
    }
}
