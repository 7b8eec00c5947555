package com.taldarix.nightfront.store

import java.nio.file.Files
import java.nio.file.Path

/** Opens the shared stores that sit beside a session config: `<config stem><kind suffix>`. */
object SharedStores {
    /**
     * The [kind] store of the config file [context], created with its schema on first write; null
     * when the config is not a file or its name cannot name a store.
     */
    fun open(context: Path, kind: String): SharedStore? {
        val schema = StoreSchema.forKind(kind)
        if (!Files.isRegularFile(context)) return null
        val stem = context.fileName.toString().substringBeforeLast('.')
        if (!StoreNames.safeNamePattern().matches(stem)) return null
        val folder = context.toAbsolutePath().parent.resolve(schema.folder)
        val path = folder.resolve(schema.fileName(stem))
        val writable = if (Files.exists(path)) Files.isWritable(path) else Files.isWritable(folder)
        val readOnly = !writable || schema.ownershipOf(path, stem) != Ownership.OWNED
        return SharedStore(path, schema, readOnly)
    }
}
