package com.taldarix.nightfront.util

/** One-line descriptions of errors for traces and messages. */
object Diagnostics {
    /** Class name and message of [error] (and of its cause, when that says more), secrets masked by [trail]. */
    fun describe(error: Throwable, trail: ContextTrail): String {
        val own = describeError(error)
        val cause = error.cause?.takeIf { it !== error }?.let(::describeError)
        val text = if (cause == null || own.contains(cause)) own else "$own (caused by $cause)"
        return trail.mask("${error.javaClass.simpleName}: $text".replace(Regex("""\s+"""), " "))
    }

    /** [text] cut to at most [maxChars] characters, an ellipsis marking the cut. */
    fun truncate(text: String, maxChars: Int): String =
        if (text.length <= maxChars) text else text.take(maxOf(0, maxChars - 1)) + "…"
}

/** A short description of [error]: its message, else its class name. */
fun describeError(error: Throwable): String =
    error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
