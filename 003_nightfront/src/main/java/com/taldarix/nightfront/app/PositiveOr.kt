package com.taldarix.nightfront.app

/**
 * Coerces optional integer settings to a positive value. Coerces to 1 rather than throwing, so a bad
 * value degrades to 1 instead of a configuration error.
 */
public object PositiveOr {
    /** The value when present and >= 1, else 1. A missing (null) value falls back to 1 too. */
    public fun positiveOrOne(value: Int?): Int = if (value != null && value >= 1) value else 1
}
