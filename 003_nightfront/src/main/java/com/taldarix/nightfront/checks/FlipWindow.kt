package com.taldarix.nightfront.checks

import com.taldarix.nightfront.app.PositiveOr

/** The meridian flip: minutes to wait past the meridian, then minutes of pause for the flip. */
object FlipWindow {
    private const val DEFAULT_DELAY = 5
    private const val DEFAULT_PAUSE = 10

    /** (delay, pause) in minutes; a missing value takes its default, an invalid one becomes 1. */
    fun resolve(delayMinutes: Int?, pauseMinutes: Int?): Pair<Int, Int> =
        PositiveOr.positiveOrOne(delayMinutes ?: DEFAULT_DELAY) to PositiveOr.positiveOrOne(pauseMinutes ?: DEFAULT_PAUSE)
}
