package com.taldarix.nightfront.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The colours of the night charts. */
data class ChartColors(
    val daylight: Color,
    val horizonFill: Color,
    val moonTrack: Color,
    val nowLine: Color,
    val window: Color,
    val moonShadow: Color,
    val moonLit: Color,
    val axisTitle: Color,
)

/** Chart colours for a light theme; the window provides others where it wants. */
val LocalChartColors = staticCompositionLocalOf {
    ChartColors(
        daylight = Color(0xFFE8E2C8),
        horizonFill = Color(0xFF6D6A5E),
        moonTrack = Color(0xFF8A8F99),
        nowLine = Color(0xFFD0342C),
        window = Color(0xFF2E8B57),
        moonShadow = Color(0xFF3A3F4A),
        moonLit = Color(0xFFF4F1DE),
        axisTitle = Color(0xFF49454F),
    )
}
