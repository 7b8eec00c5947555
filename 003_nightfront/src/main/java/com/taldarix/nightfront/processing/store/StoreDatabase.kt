package com.taldarix.nightfront.processing.store

import app.cash.sqldelight.Transacter

/**
 * The rig store's database: the processing index's section tables and the mirror of its JSON file.
 * Its schema ([Schema], version 5) and instances come from nf/processing/store/schema/StoreSchema.kt.
 */
interface StoreDatabase : Transacter {
    companion object
}
