package com.taldarix.nightfront.export

/** The ways a transit's exposure can be chosen; "pick" (Pick transit exposure) is the fallback. */
object TransitExposureFinders {
    fun names(): Collection<String> = listOf("pick", "fixed")
}
