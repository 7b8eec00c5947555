package com.taldarix.nightfront.stacking

// Which kinds of small bodies to show; admits() matches an object's kind.
enum class ObjectFilter {
    Comets, Asteroids, Both;

    /**
     * Kinds are compared case-sensitively. Any other string passes only under Both.
     */
    fun admits(objectKind: String): Boolean = when (this) {
        Comets -> objectKind == "comet"
        Asteroids -> objectKind == "asteroid"
        Both -> true
    }
}
