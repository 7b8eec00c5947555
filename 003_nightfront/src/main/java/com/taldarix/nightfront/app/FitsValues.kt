package com.taldarix.nightfront.app

/** FITS header values as text. */
object FitsValues {
    /** A string value without its quotes and padding; FITS doubles a quote inside one. Null when empty. */
    fun text(value: String): String? =
        value.trim().removeSurrounding("'").replace("''", "'").trim().takeIf { it.isNotEmpty() }
}
