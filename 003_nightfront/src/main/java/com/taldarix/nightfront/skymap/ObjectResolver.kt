package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.app.AppMessages
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

/** Resolves an object name to its J2000 position; null (or a throw) when it is not found. */
fun interface ObjectResolver {
    fun resolve(name: String): GalleryObject?
}

/**
 * Asks the name resolver (Sesame over SIMBAD, XML output) at the address of the setting
 * [URL_SETTING]: `GET <address>?<name>`, reading `jradeg`, `jdedeg` and `oname`.
 */
class SesameObjectResolver(private val address: () -> String = {
    AppMessages.setting(URL_SETTING) ?: DEFAULT_URL
}) : ObjectResolver {
    override fun resolve(name: String): GalleryObject? {
        val query = URLEncoder.encode(name.trim(), Charsets.UTF_8).replace("+", "%20")
        val connection = URI.create(address() + "?" + query).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        try {
            check(connection.responseCode == 200) { "the name resolver answered HTTP ${connection.responseCode}" }
            val xml = connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            fun tag(tag: String) = Regex("<$tag>([^<]*)</$tag>").find(xml)?.groupValues?.get(1)?.trim()
            val ra = tag("jradeg")?.toDoubleOrNull() ?: return null
            val dec = tag("jdedeg")?.toDoubleOrNull() ?: return null
            return GalleryObject(tag("oname")?.replace(Regex("\\s+"), " ") ?: name.trim(), ra, dec)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val URL_SETTING = "resolver.url"
        const val DEFAULT_URL = "https://cds.unistra.fr/cgi-bin/nph-sesame/-oxp/S"
    }
}
