package com.taldarix.nightfront.util

/**
 * The secrets of one exchange (an API key, a service session): every text shown or logged passes
 * through [mask], which masks each of them. Masking twice gives the same text.
 */
class ContextTrail(values: List<String>) {
    // Longest first, so a secret that contains another is masked whole.
    private val secrets = values.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sortedByDescending { it.length }

    /** [text] with every secret replaced by a mask. */
    fun mask(text: String): String = secrets.fold(text) { acc, secret -> acc.replace(secret, MASK) }

    private companion object {
        const val MASK = "[hidden]"
    }
}
