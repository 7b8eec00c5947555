package com.taldarix.nightfront.processing

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * One stacked master: the [unit] it was stacked for, the master file [paths],
 * the lights it [ranOver] and those [integrated], and the [form] it was
 * stacked from.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class StackedMaster(val unit: StackUnit, val paths: List<String>,
                         val ranOver: List<Long>, val integrated: List<Long>,
                         val form: String? = null,
                         val drizzle: Boolean = false,
                         val stackedAtUtc: String? = null,
                         @EncodeDefault(EncodeDefault.Mode.NEVER)
                         val integerResample: Int = 1,
                         // What this stack is made of; null when not fingerprinted.
                         @EncodeDefault(EncodeDefault.Mode.NEVER)
                         val fingerprint: StackFingerprint? = null)
