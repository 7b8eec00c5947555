package com.taldarix.nightfront.catalog

import com.taldarix.nightfront.model.CatalogTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Turns an object name into its catalog entry. */
fun interface TargetResolver {
    /** Null when the name is unknown; network errors throw. */
    suspend fun resolve(query: String): CatalogTarget?
}

/**
 * Asks the CDS name resolver (Sesame, XML output through SIMBAD) at [baseUrl] for a name: J2000
 * position in degrees, main id, object type, V magnitude and size (arcmin) when given.
 */
class SesameResolver(private val baseUrl: String) : TargetResolver {
    override suspend fun resolve(query: String): CatalogTarget? = withContext(Dispatchers.IO) {
        val uri = URI.create(baseUrl + "?" + URLEncoder.encode(query.trim(), Charsets.UTF_8).replace("+", "%20"))
        val response = try {
            client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).GET().build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw IOException("cannot reach the name resolver at $baseUrl (${e.message ?: e.javaClass.simpleName})", e)
        }
        check(response.statusCode() == 200) { "name resolver answered HTTP ${response.statusCode()}" }
        val xml = response.body()
        fun tag(name: String) = Regex("<$name>([^<]*)</$name>").find(xml)?.groupValues?.get(1)?.trim()
        val ra = tag("jradeg")?.toDoubleOrNull() ?: return@withContext null
        val dec = tag("jdedeg")?.toDoubleOrNull() ?: return@withContext null
        val mainId = tag("oname")?.replace(Regex("\\s+"), " ") ?: query
        val vMag = Regex("<mag band=\"V\">\\s*<v>([^<]*)</v>").find(xml)?.groupValues?.get(1)?.toDoubleOrNull()
        val (catalog, number) = Regex("^([A-Za-z]+)\\s*(\\d+)$").find(mainId)
            ?.let { it.groupValues[1] to it.groupValues[2].toInt() } ?: ("SIMBAD" to 0)
        CatalogTarget(catalog, number, mainId, ra, dec, tag("otype") ?: "", vMag, tag("size")?.toDoubleOrNull())
    }

    companion object {
        /** The setting holding the resolver's address. */
        const val URL_SETTING = "resolver.url"
        const val DEFAULT_URL = "https://cds.unistra.fr/cgi-bin/nph-sesame/-oxp/S"
        private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    }
}
