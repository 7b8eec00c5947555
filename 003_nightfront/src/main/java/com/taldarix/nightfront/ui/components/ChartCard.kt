package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldarix.nightfront.ui.theme.ChartColors

/** Font size of the charts' hour and degree labels. */
val ChartLabelSize: TextUnit = 10.sp

/** A chart's card, with [tip] shown when the pointer rests on it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChartCard(tip: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    TooltipArea(
        tooltip = {
            Surface(tonalElevation = 4.dp, shadowElevation = 4.dp, shape = MaterialTheme.shapes.small) {
                Text(tip, Modifier.padding(6.dp), style = MaterialTheme.typography.bodySmall)
            }
        },
        modifier = modifier,
    ) {
        Card(Modifier.fillMaxSize(), colors = CardDefaults.cardColors(containerColor = chartCardColor())) { content() }
    }
}

@Composable
fun chartCaptionStyle(): TextStyle = MaterialTheme.typography.labelMedium.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
fun chartCardColor(): Color = MaterialTheme.colorScheme.surfaceVariant

@Composable
fun axisTitleStyle(colors: ChartColors): TextStyle = MaterialTheme.typography.labelSmall.copy(color = colors.axisTitle)

/** The height of a label line in [style], in dp. */
@Composable
fun rememberAxisTitleSize(measurer: TextMeasurer, style: TextStyle): Float {
    val density = LocalDensity.current
    return remember(measurer, style, density) { with(density) { measurer.measure("00", style).size.height.toDp().value } }
}

/** The space (dp) that axis titles take, from the height [titleSize] of a label line. */
object AxisTitleLayout {
    /** Degree labels ("60°") right-aligned 4 dp left of the plot, plus the rotated vertical title. */
    fun plotLeft(titleSize: Float): Float = titleSize * 2.2f + 4f + titleSize * 1.2f + 4f

    fun chartHeight(titleSize: Float): Float = 160f + bottomBand(titleSize)

    /** Hour labels and the horizontal title below them. */
    fun bottomBand(titleSize: Float): Float = titleSize * 2.4f + 4f
}

/** The horizontal title under the hour labels and the vertical one rotated left of the degree labels. */
fun DrawScope.drawAxisTitles(
    measurer: TextMeasurer,
    style: TextStyle,
    horizontal: String,
    vertical: String,
    plotLeft: Float,
    plotWidth: Float,
    plotTop: Float,
    plotBottom: Float,
    factor: Float,
) {
    val across = measurer.measure(horizontal, style)
    drawText(
        across,
        topLeft = Offset(plotLeft + (plotWidth - across.size.width) / 2f, size.height - across.size.height - 2f * factor),
    )
    val up = measurer.measure(vertical, style)
    val center = Offset(up.size.height / 2f + 2f * factor, (plotTop + plotBottom) / 2f)
    rotate(-90f, center) {
        drawText(up, topLeft = Offset(center.x - up.size.width / 2f, center.y - up.size.height / 2f))
    }
}

/** The caption at the top left, on a patch of [background]. */
fun DrawScope.drawChartCaption(measurer: TextMeasurer, caption: String, style: TextStyle, background: Color) {
    val layout = measurer.measure(caption, style)
    val pad = 3.dp.toPx()
    drawRect(background, topLeft = Offset(pad, pad), size = Size(layout.size.width + 2 * pad, layout.size.height.toFloat()))
    drawText(layout, topLeft = Offset(2 * pad, pad))
}
