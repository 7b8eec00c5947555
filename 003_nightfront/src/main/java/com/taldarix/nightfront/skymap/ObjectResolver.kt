package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.catalog.SesameResolver
import kotlinx.coroutines.runBlocking

/** Resolves an object name to its J2000 position; null (or a throw) when it is not found. */
fun interface ObjectResolver {
    fun resolve(name: String): GalleryObject?
}

/** Resolves names through the app's object-name resolver ([SesameResolver]), at [address] (its setting by default). */
class SesameObjectResolver(private val address: () -> String = {
    AppMessages.setting(SesameResolver.URL_SETTING) ?: SesameResolver.DEFAULT_URL
}) : ObjectResolver {
    override fun resolve(name: String): GalleryObject? =
        runBlocking { SesameResolver(address()).resolve(name) }?.let { GalleryObject(it.name, it.ra, it.dec) }
}
