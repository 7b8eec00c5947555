/*
 * Exports a config, its store file and the app settings from one home into a zip, then imports the
 * zip into an empty home. The test checks that the files land at the same relative paths and that
 * the settings come back with the config path pointing at its new place.
 */
package com.taldarix.nightfront.app

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals

class MoveBundleTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a bundle imported into an empty home gives back the config, its stores and the settings`() {
        val oldHome = Files.createDirectories(dir.resolve("old"))
        // Settings and paths are written while user.home points at the old home.
        System.setProperty("user.home", oldHome.toString())
        val config = Files.createDirectories(oldHome.resolve("astro")).resolve("backyard.json")
        Files.writeString(config, """{"nightDate":"2026-03-01"}""")
        Files.write(oldHome.resolve("astro/backyard.plans.db"), byteArrayOf(1, 2, 3))
        AppMessages.putSetting(AppMessages.CONFIG_PATH, config.toString())
        AppMessages.putSetting(AppMessages.ASTROMETRY_API_KEY, "abc123")
        AppMessages.put("rig-1", "/data/out")
        val bundle = dir.resolve("move.zip")
        // With no gallery, export is expected to report 3.
        assertEquals(3, MoveBundle.export(bundle, config, gallery = null))

        val newHome = Files.createDirectories(dir.resolve("new"))
        // Switching user.home before import makes the new home the destination.
        System.setProperty("user.home", newHome.toString())
        val placed = MoveBundle.import(bundle)
        // The config keeps its path relative to the home, so astro/backyard.json ends up under the
        // new home.
        assertEquals(newHome.resolve("astro/backyard.json"), placed)
        assertEquals(Files.readString(config), Files.readString(placed!!))
        assertEquals(listOf<Byte>(1, 2, 3), Files.readAllBytes(newHome.resolve("astro/backyard.plans.db")).toList())
        assertEquals("abc123", AppMessages.preferences().astrometryNet()?.apiKey())
        assertEquals(mapOf("rig-1" to "/data/out"), AppMessages.store().outputPaths)
        // The stored config path is the imported location, not the exported one.
        assertEquals(placed.toString(), AppMessages.setting(AppMessages.CONFIG_PATH))
    }
}
