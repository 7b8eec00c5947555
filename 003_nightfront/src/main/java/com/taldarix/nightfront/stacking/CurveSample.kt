package com.taldarix.nightfront.stacking

/** A sample of a moon-avoidance curve: its peaks (never empty). */
class CurveSample(val peaks: List<Double>)
