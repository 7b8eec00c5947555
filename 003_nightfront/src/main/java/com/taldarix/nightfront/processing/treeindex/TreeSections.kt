package com.taldarix.nightfront.processing.treeindex

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.taldarix.nightfront.processing.Rig
import com.taldarix.nightfront.processing.store.schema.Schema
import com.taldarix.nightfront.processing.store.StoreDatabase
import com.taldarix.nightfront.store.Session
import com.taldarix.nightfront.store.SqliteSupport
import java.net.InetAddress
import java.nio.file.Path
import java.sql.DriverManager
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/** The section tables of the rig store, in a fixed order. */
object TreeSections {
    val names: List<String> = listOf(
        "rig_setting", "project_link", "project_name", "project_stacking", "project_object_names",
        "project_flat_picks", "reviewed_lights", "stacked_lights", "stacked_master", "master_annotation",
        "association_override", "master_pre_calibration",
    )
}

/** The user's names of the sections, and the notice about sections an older build wrote. */
object SectionLabels {
    private val labels = mapOf(
        "rig_setting" to "rig settings", "project_link" to "project targets", "project_name" to "project names",
        "project_stacking" to "project stack settings", "project_object_names" to "object names",
        "project_flat_picks" to "flat picks", "reviewed_lights" to "reviewed lights",
        "stacked_lights" to "stacked lights", "stacked_master" to "stacked masters",
        "master_annotation" to "master details", "association_override" to "master choices",
        "master_pre_calibration" to "master pre-calibration",
    )

    fun label(section: String): String = labels[section] ?: section

    fun notice(labels: List<String>): String =
        "The processing index may have been written by an older NightFront build: check its " +
            labels.joinToString(", ") + "."
}

/** The open rig stores, by rig id. */
object OpenSessions {
    private const val STORE_FILE = "nightfront-processing.db"

    private val sessions = ConcurrentHashMap<String, Session>()

    private val origin: String by lazy { runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("local") }

    fun find(rigId: String): Session? = sessions[rigId]

    /** The rig's session, opening (and creating or migrating) its store file beside the index first. */
    fun open(rig: Rig): Session = sessions.computeIfAbsent(rig.id) { openFile(rig.folder.resolve(STORE_FILE), rig.folder) }

    fun close(rigId: String) {
        sessions.remove(rigId)?.close()
    }

    private fun openFile(file: Path, folder: Path): Session {
        SqliteSupport.ensureLoaded()
        val url = "jdbc:sqlite:$file"
        // The driver creates version 5 on a new file and migrates an older one, then hands over.
        JdbcSqliteDriver(url, Properties(), StoreDatabase.Schema).close()
        return Session(folder.fileName?.toString() ?: folder.toString(), origin, DriverManager.getConnection(url))
    }
}
