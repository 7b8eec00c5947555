package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.StackedMasterRecord
import kotlinx.serialization.Serializable

/** One group of an ingest plan: its name, its filter blocks as record rows, and why it cannot stack (null when it can). */
@Serializable
data class StackGroupFacts(val name: String, val masters: List<StackedMasterRecord.BlockFacts>, val problem: String?)
