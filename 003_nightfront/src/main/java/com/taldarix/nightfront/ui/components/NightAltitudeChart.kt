/*
 * Draws one target's altitude across tonight's night window on a Compose Canvas. Along with it the
 * chart shows the Moon's track, the local horizon, shading for time outside the dark range, hour
 * ticks, and optional cursor, observing-window and meridian markers. Altitude samples are computed
 * once per input set and kept with remember; every epoch and altitude is then mapped to pixels
 * through a ChartGeometry built from the night and the plot bounds. The pointer handler rebuilds
 * the same kind of geometry to turn a touch x back into an epoch for onCursor. Plot layers are
 * drawn inside a clip, back to front, and then the Moon disc, the labels and the axis titles are
 * drawn outside it.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.AltitudeCalculator
import com.taldarix.nightfront.model.DarknessLimit
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.zoneIdFor
import com.taldarix.nightfront.ui.theme.LocalChartColors
import java.time.ZoneId
import kotlin.math.max

/**
 * Left inset used when no axis titles are shown; its raw dp number feeds plotLeft.
 */
private val PlotLeftInset = 28f.dp
/**
 * Height reserved below the plot for hour labels when no axis titles are shown.
 */
private val HourAxisHeight = 17f.dp
private val HourLabelGap = 4.dp
/**
 * Radius of the current-Moon disc; the halo below is added to it for the outer ring drawn in the
 * card colour.
 */
private val MoonRadius = 5.dp
private val MoonHaloWidth = 1.2.dp
/**
 * Lower bound on the drawn width of the window band, so a very short or zero-length window still
 * shows as a visible strip.
 */
private val MinWindowWidth = 2.dp

/**
 * axisTitles is read as (horizontal, vertical), and zone, when given, replaces the zone derived
 * from location. Passing onCursor enables tap and drag input; cursorEpochSec is only drawn, so the
 * caller must feed the reported epoch back in to move the marker.
 */
@Composable
fun NightAltitudeChart(
    raDeg: Double,
    decDeg: Double,
    location: Location,
    twilightType: DarknessLimit,
    minAltitudeDeg: Double,
    horizon: HorizonProfile,
    tonight: Cutoff,
    modifier: Modifier = Modifier,
    caption: String = "Tonight",
    tip: String = "Altitude by hour: target, Moon and your horizon; shaded is usable dark time",
    cursorEpochSec: Long? = null,
    onCursor: ((Long) -> Unit)? = null,
    windowEpochSec: LongRange? = null,
    meridianEpochSec: Long? = null,
    axisTitles: Pair<String, String>? = null,
    zone: ZoneId? = null
) {
    val night = tonight.night
    val date = tonight.date
    // Recomputed whenever the target, site, limits, horizon, date or night changes. twilightType
    // is a key even though it is not passed to the calculation. The value is null when there is no
    // night.
    val altitudes = remember(raDeg, decDeg, location, twilightType, minAltitudeDeg, horizon, date, night) {
        night?.let {
            AltitudeCalculator.nightAltitudes(raDeg, decDeg, location, it, minAltitudeDeg, horizon)
        }
    }
    val moon = tonight.moon
    // Remembered per location and override pair, so zoneIdFor is not rerun on every recomposition.
    val zoneId = remember(location, zone) { zone ?: zoneIdFor(location) }
    val colors = LocalChartColors.current
    val primary = MaterialTheme.colorScheme.primary
    val gridColor = MaterialTheme.colorScheme.outline
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val measurer = rememberTextMeasurer()
    val hourStyle = TextStyle(color = labelColor, fontSize = ChartLabelSize)
    val degreeStyle = TextStyle(color = gridColor, fontSize = ChartLabelSize)
    val captionStyle = chartCaptionStyle()
    val cardColor = chartCardColor()
    val hasAxisTitles = axisTitles != null
    val titleStyle = axisTitleStyle(colors)
    // Only measured when titles are shown. titleSize then drives the left inset, the fixed chart
    // height and the bottom band through AxisTitleLayout.
    val titleSize = if (hasAxisTitles) rememberAxisTitleSize(measurer, degreeStyle) else 0f
    // Left inset of the plot area, in dp.
    val plotLeft = if (hasAxisTitles) AxisTitleLayout.plotLeft(titleSize) else PlotLeftInset.value
    // With titles the chart gets a fixed height on top of the caller's modifier; without them the
    // caller's modifier alone sizes it.
    val chartModifier = if (hasAxisTitles) {
        modifier.height(AxisTitleLayout.chartHeight(titleSize).dp)
    } else {
        modifier
    }
    val cursorColor = MaterialTheme.colorScheme.tertiary
    // Read by the pointer coroutine, which is not restarted when these change.
    val currentOnCursor by rememberUpdatedState(onCursor)
    val currentNight by rememberUpdatedState(night)
    val currentPlotLeft by rememberUpdatedState(plotLeft)
    // With no callback, no pointer input is attached at all, so touches pass through to whatever
    // contains the chart.
    val cursorInput = if (onCursor == null) {
        Modifier
    } else {
        // Keyed on Unit, the gesture coroutine is never restarted. That is why the callback, night
        // and inset are read through the updated-state holders above.
        Modifier.pointerInput(Unit) {
            awaitEachGesture {
                // Reports the epoch under the pointer's x position.
                fun report(x: Float) {
                    // Before a night exists there is nothing to map, so the gesture is ignored.
                    val window = currentNight ?: return
                    val left = currentPlotLeft.dp.toPx()
                    // Uses the same left and horizontal arguments as the drawing geometry, so an x
                    // position maps back to the epoch the chart drew there. The full canvas height
                    // is passed here instead of plotBottom.
                    currentOnCursor?.invoke(
                        ChartGeometry(window, left, size.width - left, size.height.toFloat()).epochAt(x)
                    )
                }
                // The press itself is reported, so a tap without movement still moves the cursor.
                val down = awaitFirstDown()
                report(down.position.x)
                down.consume()
                // Follows only the pointer that went down until it lifts. Consuming each change
                // keeps enclosing scroll or gesture handlers from acting on the same drag.
                drag(down.id) { change ->
                    report(change.position.x)
                    change.consume()
                }
            }
        }
    }
    ChartCard(tip, chartModifier) {
        Box(Modifier.fillMaxSize()) {
            Canvas(Modifier.fillMaxSize().then(cursorInput)) {
                // Every plot layer needs a night and at least one sample, because the paths below
                // call first() and last() on the point lists. Otherwise only the caption is drawn.
                if (night != null && altitudes != null && altitudes.samples.isNotEmpty()) {
                    val left = plotLeft.dp.toPx()
                    val bottomBand = if (hasAxisTitles) {
                        AxisTitleLayout.bottomBand(titleSize).dp.toPx()
                    } else {
                        HourAxisHeight.toPx()
                    }
                    // The band under plotBottom holds the hour labels, and also the horizontal
                    // title when titles are shown.
                    val plotBottom = size.height - bottomBand
                    val geometry = ChartGeometry(night, left, size.width - left, plotBottom)
                    val right = geometry.right
                    val now = tonight.now.epochSec
                    // One "00" width stands in for every hour label, since all labels are padded
                    // to two digits below.
                    val hourLabelWidth = measurer.measure("00", hourStyle).size.width
                    // The step is chosen from the night's length in seconds, the plot width, and
                    // the label width plus gap.
                    val hourStep = ChartTickCalculator.hourStep(
                        night.endEpochSec - night.startEpochSec,
                        geometry.plotWidth,
                        hourLabelWidth,
                        HourLabelGap.toPx()
                    )
                    val hourMarks = ChartTickCalculator.hourMarks(night, zoneId, hourStep)
                    val hairline = 1.dp.toPx()
                    // A null span, from no window or from windowSpan, leaves both the band and its
                    // edge lines undrawn.
                    val span = windowEpochSec?.let { ChartTickCalculator.windowSpan(night, it) }
                    val windowX = span?.let {
                        val start = left + it.startFraction * geometry.plotWidth
                        // Example: fractions 0.40 and 0.40 on a 300 px plot with left 56 give
                        // start 176 and end 176. At 2x density MinWindowWidth is 4 px, so the band
                        // spans 176 to 180.
                        start to max(left + it.endFraction * geometry.plotWidth, start + MinWindowWidth.toPx())
                    }
                    // A null fraction from fractionAt leaves the meridian line undrawn.
                    val meridianX = meridianEpochSec?.let { epochSec ->
                        ChartTickCalculator.fractionAt(night, epochSec)?.let { left + it * geometry.plotWidth }
                    }
                    val targetPoints = altitudes.samples.map {
                        Offset(geometry.xFor(it.epochSec), geometry.yFor(it.altitudeDeg))
                    }
                    // Everything in this block is clipped to the plot rectangle, so shading,
                    // curves and track points outside it never spill into the label margins.
                    clipRect(left, 0f, right, plotBottom) {
                        // Shade the parts of the night outside the dark range.
                        val dark = night.darkRange
                        // With no dark range the whole plot is shaded as daylight.
                        if (dark == null) {
                            drawRect(colors.daylight, topLeft = Offset(left, 0f), size = Size(right - left, plotBottom))
                        } else {
                            val darkStart = geometry.xFor(dark.first)
                            val darkEnd = geometry.xFor(dark.last)
                            // Each side is shaded only when the dark range starts after, or ends
                            // before, the plot edge, which skips zero or negative widths.
                            if (darkStart > left) {
                                drawRect(
                                    colors.daylight,
                                    topLeft = Offset(left, 0f),
                                    size = Size(darkStart - left, plotBottom)
                                )
                            }
                            if (darkEnd < right) {
                                drawRect(
                                    colors.daylight,
                                    topLeft = Offset(darkEnd, 0f),
                                    size = Size(right - darkEnd, plotBottom)
                                )
                            }
                        }
                        // Major hour lines use 0.3 alpha and minor ones 0.12.
                        for (mark in hourMarks) {
                            val x = geometry.xFor(mark.epochSec)
                            drawLine(
                                gridColor.copy(alpha = if (mark.major) 0.3f else 0.12f),
                                Offset(x, 0f),
                                Offset(x, plotBottom),
                                strokeWidth = hairline
                            )
                        }
                        // Fixed reference lines at 30° and 60°, the same heights that get degree
                        // labels further down.
                        for (deg in listOf(30.0, 60.0)) {
                            val y = geometry.yFor(deg)
                            drawLine(
                                gridColor.copy(alpha = 0.14f),
                                Offset(left, y),
                                Offset(right, y),
                                strokeWidth = hairline
                            )
                        }
                        // The band goes under the curves; its edge lines are drawn later, on top
                        // of them.
                        if (windowX != null) {
                            drawRect(
                                colors.window.copy(alpha = 0.2f),
                                topLeft = Offset(windowX.first, 0f),
                                size = Size(windowX.second - windowX.first, plotBottom)
                            )
                        }
                        // Fill under the target curve, clipped to each usable range.
                        if (altitudes.usableRanges.isNotEmpty()) {
                            // One fill polygon spans the whole night and is closed along
                            // plotBottom. Each usable range then clips it, so the shading follows
                            // the curve exactly inside that range and nothing shows outside it.
                            val usableFill = Path().apply {
                                moveTo(targetPoints.first().x, plotBottom)
                                lineThrough(targetPoints)
                                lineTo(targetPoints.last().x, plotBottom)
                                close()
                            }
                            for (usable in altitudes.usableRanges) {
                                clipRect(geometry.xFor(usable.first), 0f, geometry.xFor(usable.last), plotBottom) {
                                    drawPath(usableFill, primary.copy(alpha = 0.2f))
                                }
                            }
                        }
                        // Horizon mask: filled area and its edge.
                        val horizonPoints = altitudes.samples.map {
                            Offset(geometry.xFor(it.epochSec), geometry.yFor(it.horizonDeg))
                        }
                        // The horizon polygon is closed along plotBottom, so everything below the
                        // horizon line is masked over the target fill.
                        val horizonFill = Path().apply {
                            moveTo(horizonPoints.first().x, plotBottom)
                            for (point in horizonPoints) {
                                lineTo(point.x, point.y)
                            }
                            lineTo(horizonPoints.last().x, plotBottom)
                            close()
                        }
                        drawPath(horizonFill, colors.horizonFill.copy(alpha = 0.55f))
                        // The edge starts at the first point and skips it in the loop, so that
                        // point is not added twice.
                        val horizonEdge = Path().apply {
                            moveTo(horizonPoints.first().x, horizonPoints.first().y)
                            for (point in horizonPoints.drop(1)) {
                                lineTo(point.x, point.y)
                            }
                        }
                        drawPath(horizonEdge, gridColor, style = Stroke(width = hairline))
                        // The Moon track is dashed, 3 dp on and 2 dp off, and is skipped when
                        // there are no Moon samples.
                        if (moon != null && moon.samples.isNotEmpty()) {
                            val moonPoints = moon.samples.map {
                                Offset(geometry.xFor(it.epochSec), geometry.yFor(it.altitudeDeg))
                            }
                            val moonPath = Path().apply {
                                moveTo(moonPoints.first().x, moonPoints.first().y)
                                lineThrough(moonPoints)
                            }
                            drawPath(
                                moonPath,
                                colors.moonTrack,
                                style = Stroke(
                                    width = 1.3.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.dp.toPx()))
                                )
                            )
                        }
                        // Drawn after the horizon mask and Moon track, so the target curve stays
                        // on top of both.
                        val targetPath = Path().apply {
                            moveTo(targetPoints.first().x, targetPoints.first().y)
                            lineThrough(targetPoints)
                        }
                        drawPath(targetPath, primary, style = Stroke(width = 1.6.dp.toPx()))
                        // The now line appears only when the current time falls inside the night
                        // window.
                        if (geometry.contains(now)) {
                            val x = geometry.xFor(now)
                            drawLine(colors.nowLine, Offset(x, 0f), Offset(x, plotBottom), strokeWidth = 1.4.dp.toPx())
                        }
                        if (cursorEpochSec != null && geometry.contains(cursorEpochSec)) {
                            val x = geometry.xFor(cursorEpochSec)
                            drawLine(cursorColor, Offset(x, 0f), Offset(x, plotBottom), strokeWidth = 1.6.dp.toPx())
                            // A downward-pointing triangle at the top edge, 8 dp wide and 5.6 dp
                            // tall, centred on the cursor line.
                            val half = 4.dp.toPx()
                            val marker = Path().apply {
                                moveTo(x - half, 0f)
                                lineTo(x + half, 0f)
                                lineTo(x, half * 1.4f)
                                close()
                            }
                            drawPath(marker, cursorColor)
                        }
                        // An edge line is drawn only on a side where span reports that the window
                        // boundary lies inside the night. A side cut off by the night's edge gets
                        // no line.
                        if (span != null && windowX != null) {
                            val edgeColor = colors.window.copy(alpha = 0.9f)
                            val edgeWidth = 1.4.dp.toPx()
                            if (span.startInside) {
                                drawLine(
                                    edgeColor,
                                    Offset(windowX.first, 0f),
                                    Offset(windowX.first, plotBottom),
                                    strokeWidth = edgeWidth
                                )
                            }
                            if (span.endInside) {
                                drawLine(
                                    edgeColor,
                                    Offset(windowX.second, 0f),
                                    Offset(windowX.second, plotBottom),
                                    strokeWidth = edgeWidth
                                )
                            }
                        }
                        // The meridian line is dashed 4 dp on and 3 dp off, in the label colour,
                        // to set it apart from the solid now and cursor lines.
                        if (meridianX != null) {
                            drawLine(
                                labelColor,
                                Offset(meridianX, 0f),
                                Offset(meridianX, plotBottom),
                                strokeWidth = 1.2.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))
                            )
                        }
                    }
                    // Moon disc at its current position, lit part drawn from the phase shape.
                    val moonNow = moon?.let { AltitudeCalculator.moonAt(it, now) }
                    // Drawn after the clip block ends, so the disc is not cut off at the plot
                    // edges. moonAnchor receives the raw position together with the plot bounds
                    // and radius, and its result becomes the disc centre.
                    if (moonNow != null) {
                        val radius = MoonRadius.toPx()
                        val anchor = ChartTickCalculator.moonAnchor(
                            geometry.xFor(moonNow.epochSec),
                            geometry.yFor(moonNow.altitudeDeg),
                            left,
                            right,
                            plotBottom,
                            radius
                        )
                        val center = Offset(anchor.x, anchor.y)
                        // The halo ring in the card colour separates the disc from the lines and
                        // fills behind it.
                        drawCircle(cardColor, radius = radius + MoonHaloWidth.toPx(), center = center)
                        drawCircle(colors.moonShadow, radius = radius, center = center)
                        // The phase supplies the limb sweep, the terminator's half-width as a
                        // fraction of the radius, and the terminator sweep.
                        val phase = ChartTickCalculator.moonPhase(moonNow.waxing, moonNow.illumination)
                        val litPath = Path().apply {
                            moveTo(anchor.x, anchor.y - radius)
                            // Compose measures angles clockwise from three o'clock, so -90° starts
                            // the limb arc at the top of the disc, where the path began.
                            arcTo(
                                Rect(anchor.x - radius, anchor.y - radius, anchor.x + radius, anchor.y + radius),
                                -90f,
                                phase.limbSweep,
                                false
                            )
                            val terminator = phase.terminatorScale * radius
                            // Below half a pixel the terminator ellipse would be degenerate, so a
                            // straight line back to the top closes the lit shape instead. Example:
                            // at 2x density the radius is 10 px, so any terminator scale under
                            // 0.05 takes this branch.
                            if (terminator < 0.5f) {
                                lineTo(anchor.x, anchor.y - radius)
                            } else {
                                // The terminator is an ellipse of full height and width 2 ×
                                // terminator, swept from its bottom point at 90°.
                                arcTo(
                                    Rect(anchor.x - terminator, anchor.y - radius, anchor.x + terminator, anchor.y + radius),
                                    90f,
                                    phase.terminatorSweep,
                                    false
                                )
                            }
                            close()
                        }
                        drawPath(litPath, colors.moonLit)
                        // The outline is drawn last so the lit part never covers the disc's rim.
                        drawCircle(
                            colors.moonTrack,
                            radius = radius,
                            center = center,
                            style = Stroke(width = 0.9.dp.toPx())
                        )
                    }
                    // With titles, 30° and 60° labels sit right-aligned 4 dp left of the plot.
                    // Without them only 60° is labelled, at x = 0 inside the inset.
                    val degreeMarks = if (hasAxisTitles) listOf(30.0, 60.0) else listOf(60.0)
                    for (deg in degreeMarks) {
                        val layout = measurer.measure("${deg.toInt()}\u00b0", degreeStyle)
                        val x = if (hasAxisTitles) left - layout.size.width - 4f.dp.toPx() else 0f
                        // Subtracting half the text height centres each label on its grid line.
                        val y = geometry.yFor(deg) - layout.size.height / 2f
                        drawText(layout, topLeft = Offset(x, y))
                    }
                    // The label top sits 1 dp below the plot with titles, and 1 px below it
                    // otherwise.
                    val hourLabelTop = plotBottom + if (hasAxisTitles) 1f.dp.toPx() else 1f
                    for (mark in hourMarks) {
                        // Only marks flagged as labelled get text. labelFits then decides from the
                        // centre x, the label width and the canvas width whether to draw it.
                        if (mark.labeled) {
                            val x = geometry.xFor(mark.epochSec)
                            // Hours are padded to two digits, so 7 becomes "07", which matches the
                            // "00" width used to pick the step.
                            val layout = measurer.measure(mark.hour.toString().padStart(2, '0'), hourStyle)
                            val labelWidth = layout.size.width.toFloat()
                            if (ChartTickCalculator.labelFits(x, labelWidth, size.width)) {
                                drawText(layout, topLeft = Offset(x - labelWidth / 2f, hourLabelTop))
                            }
                        }
                    }
                    // The pair is split as horizontal then vertical title and laid out against the
                    // plot's left edge, its width and its 0 to plotBottom extent.
                    if (axisTitles != null) {
                        val (horizontalTitle, verticalTitle) = axisTitles
                        drawAxisTitles(
                            measurer,
                            titleStyle,
                            horizontalTitle,
                            verticalTitle,
                            left,
                            geometry.plotWidth,
                            0f,
                            plotBottom,
                            1f
                        )
                    }
                }
                // The caption is drawn in every case, including when no night is available, and
                // last, so it sits above the plot.
                drawChartCaption(measurer, caption, captionStyle, cardColor)
            }
        }
    }
}
