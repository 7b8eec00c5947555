package com.taldarix.nightfront.stacking

/** Paths as shown to the user: the home folder as `~`. */
object DisplayPaths {
    fun display(path: String): String {
        val home = System.getProperty("user.home").orEmpty()
        return if (home.isNotEmpty() && path.startsWith(home)) "~" + path.removePrefix(home) else path
    }
}
