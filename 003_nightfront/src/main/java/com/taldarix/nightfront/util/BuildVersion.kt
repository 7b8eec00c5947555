package com.taldarix.nightfront.util

/** A dotted numeric version such as "1.4.2"; missing parts count as 0, so "1.4" equals "1.4.0". */
class BuildVersion private constructor(private val parts: List<Int>) : Comparable<BuildVersion> {
    override fun compareTo(other: BuildVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val c = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is BuildVersion && compareTo(other) == 0
    override fun hashCode(): Int = parts.dropLastWhile { it == 0 }.hashCode()
    override fun toString(): String = parts.joinToString(".")

    companion object {
        /** The version in [text], or null when it is not dotted numbers. */
        fun parse(text: String): BuildVersion? {
            val parts = text.trim().split('.').map { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: return null }
            return BuildVersion(parts)
        }
    }
}
