package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.model.CatalogTarget
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/**
 * The object catalogues that Discovery searches: fetched once from the catalogue server (CSV:
 * catalog, number, name, RA and Dec J2000 in degrees, type, V magnitude, size in arcmin) into
 * `~/.config/nightfront/catalogs/objects.csv`, then read from there, offline.
 */
object ObjectCatalog {
    /** The setting holding the catalogue server's address. */
    const val URL_SETTING = "catalogs.url"

    val file: Path get() = Path.of(System.getProperty("user.home"), ".config", "nightfront", "catalogs", "objects.csv")

    fun isFetched(): Boolean = Files.isRegularFile(file)

    /** Downloads the catalogue file, replacing the one fetched before; returns how many objects it holds. */
    fun fetch(): Int {
        val url = AppMessages.setting(URL_SETTING) ?: error("Set the catalogue server's address on the Settings page.")
        val response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        check(response.statusCode() == 200) { "The catalogue server answered HTTP ${response.statusCode()}." }
        val objects = parse(response.body())
        Files.createDirectories(file.parent)
        Files.writeString(file, response.body())
        return objects.size
    }

    /** The fetched objects; empty before the first fetch. */
    fun load(): List<CatalogTarget> = if (isFetched()) parse(Files.readString(file)) else emptyList()

    private fun parse(csv: String): List<CatalogTarget> = csv.lines().drop(1).filter { it.isNotBlank() }.map { line ->
        val f = line.split(',')
        CatalogTarget(
            catalog = f[0], catalogNumber = f[1].toInt(), name = "${f[0]} ${f[1]}", ra = f[3].toDouble(), dec = f[4].toDouble(),
            objectType = f[5], magnitude = f[6].toDoubleOrNull(), angularSize = f[7].toDoubleOrNull(), commonName = f[2].ifBlank { null },
        )
    }
}
