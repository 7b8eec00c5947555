package com.taldarix.nightfront.targets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.stacking.TransitCandidate

/**
 * The layout of the transit candidate list: a row is an icon cell, a 120 dp name cell, a flexible
 * cell holding the row's action, then one cell per shown [DetailColumn]; [TransitColumns.estimateWidth]
 * adds the same parts.
 */
object PaneLayout {
    fun rowPadding(): Float = 8f

    fun spacing(): Float = 6f

    fun scrollbarWidth(): Float = 12f

    fun iconWidth(): Float = 16f

    /** The text of [column] for [row]. */
    fun cellText(row: TransitCandidate, column: DetailColumn): String = when (column) {
        DetailColumn.Mid -> row.mid
        DetailColumn.Ingress -> row.ingress
        DetailColumn.Egress -> row.egress
        DetailColumn.Observable -> row.observable
        DetailColumn.MaxAlt -> row.maxAlt
        DetailColumn.Depth -> row.depth
        DetailColumn.HostV -> row.hostV
        DetailColumn.Priority -> row.exoClock
    }

    /** The column titles, laid out as [drawCandidate] lays out a row. */
    @Composable
    fun drawHeader(columns: Set<DetailColumn>) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = rowPadding().dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(spacing().dp),
        ) {
            Box(Modifier.width(iconWidth().dp))
            Text("Planet", Modifier.width(120.dp), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            Box(Modifier.weight(1f))
            for (c in DetailColumn.entries.filter { it in columns }) {
                Text(c.title, Modifier.width(c.width), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }

    /** One clickable row, highlighted when [selected]; with [trailing], an action that hands it the row. */
    @Composable
    fun drawCandidate(
        row: TransitCandidate,
        columns: Set<DetailColumn>,
        selected: Boolean,
        onClick: () -> Unit,
        trailing: ((TransitCandidate, Set<DetailColumn>) -> Unit)?,
    ) {
        val colors = MaterialTheme.colorScheme
        Row(
            Modifier.fillMaxWidth()
                .background(if (selected) colors.secondaryContainer else colors.surface)
                .clickable(onClick = onClick)
                .padding(horizontal = rowPadding().dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(spacing().dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Filled when some of the transit can be watched from the site tonight.
            Text(if (row.observed) "●" else "○", Modifier.width(iconWidth().dp), color = colors.primary)
            Text(row.name, Modifier.width(120.dp), style = MaterialTheme.typography.bodySmall, maxLines = 1)
            Box(Modifier.weight(1f)) {
                if (trailing != null) {
                    TextButton(onClick = { trailing(row, columns) }) {
                        Text("Reserve transit", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            for (c in DetailColumn.entries.filter { it in columns }) {
                Text(cellText(row, c), Modifier.width(c.width), style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }
    }
}
