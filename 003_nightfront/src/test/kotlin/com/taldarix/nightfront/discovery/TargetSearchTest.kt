/*
 * Runs the object search end to end. A catalogue is fetched over HTTP from a local CatalogServer
 * while user.home points at a temporary folder. TargetSearch then ranks the loaded objects against
 * a site's dark window, a pair of field sizes and a numeric limit, optionally narrowed by a text
 * term.
 */
package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.app.AppMessages
import com.taldarix.nightfront.astro.NightClock
import com.taldarix.nightfront.model.DarknessLimit
import com.taldarix.nightfront.model.Location
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.catalogs.CatalogServer
import java.nio.file.Path
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TargetSearchTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun `a search over a fetched catalogue returns the objects that fit and rise, best first`() {
        // Redirecting user.home to the temporary directory means anything written under the home
        // folder, including the setting below, lands there.
        System.setProperty("user.home", home.toString())
        val server = CatalogServer()
        val port = server.start()
        try {
            AppMessages.putSetting(ObjectCatalog.URL_SETTING, "http://127.0.0.1:$port/catalogs/objects.csv")
            // fetch returns a count, and the served catalogue yields 11.
            assertEquals(11, ObjectCatalog.fetch())
        } finally {
            // The server stops before the search, so ObjectCatalog.load has to work from what
            // fetch stored, not from the network.
            server.stop()
        }
        val site = Location(50.0, 8.0, 200.0, "Europe/Berlin")
        val dark = NightClock.darkWindow(LocalDate.of(2026, 10, 15), site, DarknessLimit.ASTRONOMICAL)
        val found = TargetSearch.search(ObjectCatalog.load(), site, dark, 2.0 to 1.5, 30.0)
        val names = found.map { it.target.name }
        // M 31 (190') and NGC 7000 (120') do not fit a 1.5° short side; M 33 (70') is up all night.
        assertTrue("M 31" !in names && "NGC 7000" !in names)
        assertEquals("M 33", names.first())
        // Results must already come sorted by value, highest first.
        assertEquals(found.sortedByDescending { it.value }, found)
        // The extra "orion" term narrows the same search to one match.
        assertEquals(listOf("M 42"), TargetSearch.search(ObjectCatalog.load(), site, dark, 2.0 to 1.5, 30.0, "orion").map { it.target.name })
    }
}
