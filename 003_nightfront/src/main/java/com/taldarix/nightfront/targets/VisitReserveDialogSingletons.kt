/*
 * Holds the fixed Compose content for dialog buttons, fields and labels as properties of one
 * object, so each lambda is created once and reused by every caller. Lambdas with a RowScope
 * receiver fit row-shaped button slots; receiverless ones fit icon buttons and text-field slots.
 */
package com.taldarix.nightfront.targets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object VisitReserveDialogSingletons {
	val cancelContent: @Composable RowScope.() -> Unit = {
		Text("Cancel")
	}

	/** Icon-button contents have no receiver. */
	val previousContent: @Composable () -> Unit = {
		Text("◀")
	}

	val nextContent: @Composable () -> Unit = {
		Text("▶")
	}

	val addExposureContent: @Composable RowScope.() -> Unit = {
		Text("+ Add exposure")
	}

	val useObjectRowsContent: @Composable RowScope.() -> Unit = {
		Text("Use the object's rows")
	}

	val maxAirmassLabel: @Composable () -> Unit = {
		Text("Max airmass")
	}

	/**
	 * Placeholder text is drawn in the theme's small body style.
	 */
	val maxAirmassPlaceholder: @Composable () -> Unit = {
		Text("2.0", style = MaterialTheme.typography.bodySmall)
	}

	/**
	 * The close glyph takes the theme's error color.
	 */
	val closeContent: @Composable RowScope.() -> Unit = {
		Text("✕", color = MaterialTheme.colorScheme.error)
	}
}
