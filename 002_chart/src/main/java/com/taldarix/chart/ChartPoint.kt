/*
 * Immutable record of one generation's best, worst, mean and spread values, compared by value.
 */
package com.taldarix.chart

data class ChartPoint(
    val generation: Double,
    val best: Double,
    val worst: Double,
    val mean: Double,
    val stdDev: Double
)
