package com.taldarix.nightfront.processing

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The identity a light belongs to for stacking: a light may combine only with
 * light in the SAME (target, binning, filter). A null night leaves a group
 * unsplit.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class StackUnit(val target: String?, val binning: String?, val filterKey: String?,
                     @EncodeDefault(EncodeDefault.Mode.NEVER)
                     val night: String? = null) {
    /** The unit's object folder name, null without OBJECT. */
    val folderName: String? get() = FolderNamer.resolve(target)
}
