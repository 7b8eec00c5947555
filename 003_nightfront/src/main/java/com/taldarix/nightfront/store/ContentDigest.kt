package com.taldarix.nightfront.store

import java.security.MessageDigest

/** The SHA-256 of [bytes], in lower-case hex. */
fun contentDigest(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
