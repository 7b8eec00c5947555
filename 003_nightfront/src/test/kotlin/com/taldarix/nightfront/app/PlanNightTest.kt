/*
 * Runs planNight against local stub forecast and name-resolver servers. It checks target
 * resolution, subtraction of frames already shot, naming of targets given by coordinates, errors
 * for unknown names and far-off nights, and the 48-hour limit on falling back to a cached
 * forecast. Each test gets a temp user.home and freshly started stubs, and both are undone
 * afterwards.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.catalog.SesameResolver
import com.taldarix.nightfront.forecast.ForecastCache
import com.taldarix.nightfront.forecast.ForecastSetup
import com.taldarix.nightfront.forecast.ForecastSetups
import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.forecast.ForecastUnavailableException
import com.taldarix.nightfront.model.Location
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.forecast.ForecastServer
import stubs.resolver.ResolverServer
import java.io.IOException
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class PlanNightTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Saved so stop() can restore the real home after each test.
     */
    private val home = System.getProperty("user.home")
    private val forecast = ForecastServer()
    private val names = ResolverServer()
    private lateinit var resolver: SesameResolver

    @BeforeEach
    fun start() {
        System.setProperty("user.home", dir.toString())
        // Each stub listens on a port returned by start(), and the forecast URL setting sends the
        // planner's fetches there.
        AppMessages.putSetting(ForecastSetups.URL_SETTING, "http://127.0.0.1:${forecast.start()}/v1/forecast")
        resolver = SesameResolver("http://127.0.0.1:${names.start()}/cgi-bin/nph-sesame/-oxp/S")
    }

    @AfterEach
    fun stop() {
        forecast.stop()
        names.stop()
        System.setProperty("user.home", home)
    }

    /**
     * Every config uses the night of 2026-10-15 at a London site. Only the targets JSON changes
     * between tests.
     */
    private fun config(targets: String): Path = dir.resolve("session.json").also {
        it.writeText(
            """{ "nightDate": "2026-10-15",
                 "site": { "name": "Home", "latitude": 51.5, "longitude": -0.1, "timezone": "Europe/London" },
                 "targets": [ $targets ] }""",
        )
    }

    @Test
    fun `a plan resolves its targets, fetches the forecast and subtracts what was already shot`() = runBlocking {
        val file = config(
            """{ "name": "andromeda", "label": "Andromeda", "catalogQuery": "M31", "filters": [
                   { "filter": "L", "frames": 20, "exposureSeconds": 300, "doneFrames": 2 },
                   { "filter": "R", "frames": 10, "exposureSeconds": 300 } ] },
               { "name": "ring", "catalogQuery": "Ring Nebula", "filters": [
                   { "filter": "Ha", "frames": 6, "exposureSeconds": 600, "doneFrames": 6 } ] }""",
        )
        // Remaining time subtracts both doneFrames and the ledger. For L: 20×300 = 6000 s, less 2
        // done (600 s) and 4 in the ledger (1200 s), leaves 4200 s and 14 frames. For R: 3000 −
        // 300 = 2700 s and 9 frames.
        val ledger = CollectedLedger(
            "ledger.json",
            listOf(
                LedgerEntry("Andromeda", "L", 300, 4, "2026-10-14"),
                LedgerEntry("Andromeda", "R", 300, 1, "2026-10-13"),
            ),
        )
        val result = planNight(file.toFile(), resolver, ledger = ledger)

        // The ring target asks for 6 frames and has 6 done, so Andromeda is expected to be the
        // only target planned.
        val target = result.plan.targets.single()
        assertEquals("Andromeda", target.displayName)
        assertEquals(10.684708, target.entry.ra, 1e-6)
        assertEquals(listOf("L" to 6000 - 600 - 1200, "R" to 3000 - 300), target.filters.map { it.filter.value to it.remainingSeconds })
        assertEquals(listOf(14, 9), target.filters.map { it.remainingFrames })
        val window = result.plan.nightWindows.single()
        // The single night window is expected to run longer than 8 hours for mid-October in
        // London.
        assertTrue(window.last - window.first > 8 * 3600)
        // The forecast slots are expected to cover the window from its start to its end.
        assertTrue(result.plan.slots.any { it.startEpochSec <= window.first } && result.plan.slots.any { it.endEpochSec >= window.last })
        assertEquals("open-meteo", result.forecastSource)
    }

    @Test
    fun `a target with coordinates and no label is planned under its name`() = runBlocking {
        // With ra and dec given, no catalog query is needed, and with no label both names fall
        // back to "pleiades".
        val file = config("""{ "name": "pleiades", "ra": 56.601, "dec": 24.114, "filters": [ { "filter": "Ha", "frames": 12, "exposureSeconds": 600 } ] }""")
        val target = planNight(file.toFile(), resolver).plan.targets.single()
        assertEquals("pleiades" to "pleiades", target.displayName to target.entry.name)
    }

    @Test
    fun `an unknown target name stops the plan with the name in the message`() {
        // The stub resolver is expected not to know "Nowhere 1".
        val file = config("""{ "name": "x", "catalogQuery": "Nowhere 1", "filters": [ { "filter": "L", "frames": 1 } ] }""")
        val error = assertFailsWith<IllegalStateException> { runBlocking { planNight(file.toFile(), resolver) } }
        assertTrue(error.message!!.contains("Nowhere 1"))
    }

    @Test
    fun `a failed fetch falls back to a cache up to 48 h old and refuses an older one`() = runBlocking {
        val place = Location(51.5, -0.1)
        // Every fetch through this setup throws IOException, which forces the cache path.
        val failing = ForecastSetup({ _, _ -> throw IOException("offline") }, "open-meteo", false, "open-meteo")
        val slots = listOf(ForecastSlot(0, 3600, 40))
        val now = Instant.now().epochSecond
        // A cache 47 h old is within the limit, so with allowStale it is served as "stale-cache".
        // Without allowStale, the IOException surfaces.
        ForecastCache.store(place, "open-meteo", slots, now - 47 * 3600)
        val stale = fetchForecast(failing, place, LocalDate.of(2026, 10, 15), allowStale = true)
        assertEquals("stale-cache", stale.sourceId)
        assertEquals(slots, stale.slots)
        assertFailsWith<IOException> { fetchForecast(failing, place, LocalDate.of(2026, 10, 15), allowStale = false) }

        // At 49 h old, the stored cache is over 48 h and is refused.
        ForecastCache.store(place, "open-meteo", slots, now - 49 * 3600)
        val error = assertFailsWith<ForecastUnavailableException> {
            fetchForecast(failing, place, LocalDate.of(2026, 10, 15), allowStale = true)
        }
        assertTrue(error.message!!.contains("beyond the 48h limit"))
    }

    @Test
    fun `an explicit night more than a day from the site's night is refused`() {
        // No targets are needed, because the date check is expected to fail first for a night five
        // days away.
        val file = config("")
        val error = assertFailsWith<IllegalArgumentException> {
            runBlocking { planNight(file.toFile(), resolver, NightDateSource.Explicit(LocalDate.now().plusDays(5))) }
        }
        assertTrue(error.message!!.contains("days from the observing night"))
    }
}
