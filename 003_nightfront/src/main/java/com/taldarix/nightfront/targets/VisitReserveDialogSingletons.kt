package com.taldarix.nightfront.targets

import androidx.compose.b.f.`as`
import androidx.compose.d.n
import androidx.compose.d.q
import androidx.compose.material3.ae
import androidx.compose.material3.bk

/**
 * Each value below is created once when the object initialises, so every read returns the same
 * function instance.
 */
object VisitReserveDialogSingletons {
	/**
	 * The number passed here reappears inside renderCancelContent. Each value and its render
	 * function share one number, so change both together.
	 */
	val cancelContent: Function3<`as`, n, Int, Unit> =
		androidx.compose.d.d.g.a(
			-578005333,
			false,
		) { `$this$TextButton`: `as`, `$composer`: n, `$changed`: Int ->
			renderCancelContent(
				`$this$TextButton`,
				`$composer`,
				`$changed`,
			)
		} as Function3<`as`, n, Int, Unit>

	val previousContent: Function3<`as`, n, Int, Unit> =
		androidx.compose.d.d.g.a(
			2097551649,
			false,
		) { `$this$IconButton`: `as`, `$composer`: n, `$changed`: Int ->
			renderPreviousContent(
				`$this$IconButton`,
				`$composer`,
				`$changed`,
			)
		} as Function3<`as`, n, Int, Unit>

	val nextContent: Function3<`as`, n, Int, Unit> =
		androidx.compose.d.d.g.a(
			423116170,
			false,
		) { `$this$IconButton`: `as`, `$composer`: n, `$changed`: Int ->
			renderNextContent(
				`$this$IconButton`,
				`$composer`,
				`$changed`,
			)
		} as Function3<`as`, n, Int, Unit>

	val addExposureContent: Function3<`as`, n, Int, Unit> =
		androidx.compose.d.d.g.a(
			1557691100,
			false,
		) { `$this$TextButton`: `as`, `$composer`: n, `$changed`: Int ->
			renderAddExposureContent(
				`$this$TextButton`,
				`$composer`,
				`$changed`,
			)
		} as Function3<`as`, n, Int, Unit>

	val useObjectRowsContent: Function3<`as`, n, Int, Unit> =
		androidx.compose.d.d.g.a(
			-2095420762,
			false,
		) { `$this$TextButton`: `as`, `$composer`: n, `$changed`: Int ->
			renderUseObjectRowsContent(
				`$this$TextButton`,
				`$composer`,
				`$changed`,
			)
		} as Function3<`as`, n, Int, Unit>

	val maxAirmassLabel: Function2<n, Int, Unit> =
		androidx.compose.d.d.g.a(
			-947815570,
			false,
		) { `$composer`: n, `$changed`: Int ->
			renderMaxAirmassLabel(
				`$composer`,
				`$changed`,
			)
		} as Function2<n, Int, Unit>

	val maxAirmassPlaceholder: Function2<n, Int, Unit> =
		androidx.compose.d.d.g.a(
			805437411,
			false,
		) { `$composer`: n, `$changed`: Int ->
			renderMaxAirmassPlaceholder(
				`$composer`,
				`$changed`,
			)
		} as Function2<n, Int, Unit>

	val closeContent: Function3<`as`, n, Int, Unit> =
		androidx.compose.d.d.g.a(
			-651207625,
			false,
		) { `$this$Button`: `as`, `$composer`: n, `$changed`: Int ->
			renderCloseContent(
				`$this$Button`,
				`$composer`,
				`$changed`,
			)
		} as Function3<`as`, n, Int, Unit>

	private fun renderCancelContent(
		`$this$TextButton`: `as`,
		`$composer`: n,
		`$changed`: Int,
	) {
		q.a(
			`$composer`,
			"C277@18263L14:VisitReserveDialog.kt#omv17a",
		)
		// Kotlin binds `and` tighter than `!=`, so this reads ($changed and 0x11) != 0x10. It is
		// false only when bit 4 is set and bit 0 is clear: 16 gives false, 17 gives true. Every
		// lambda with a receiver tests these two bits.
		if (`$composer`.a(`$changed` and 0b0001_0001 != 0b0001_0000, `$changed` and 1)) {
			// The q.a call here and the q.c call after the text sit behind the same q.b() check.
			// Keep them paired so one never runs without the other.
			if (q.b()) {
				q.a(
					-578005333,
					`$changed`,
					-1,
					"com.taldarix.nightfront.ui.screens.ComposableSingletons\$VisitReserveDialogKt.lambda\$-578005333.<anonymous> (VisitReserveDialog.kt:277)",
				)
			}
			// In every call of this shape, bit i of the last argument is clear exactly where
			// argument i carries a value. Here only bit 0 is clear, for the text, and bits 1 to 17
			// are set because those arguments are left as passed defaults.
			bk.a(
				"Cancel",
				null,
				0L,
				null,
				0L,
				null,
				null,
				null,
				0L,
				null,
				null,
				0L,
				0,
				false,
				0,
				0,
				null,
				null,
				`$composer`,
				0b0000_0110,
				0,
				0b0000_0011_1111_1111_1111_1110,
			)
			if (q.b()) {
				q.c()
			}
		} else {
			// This runs when composer.a returns false, and no text is produced on this path.
			`$composer`.n()
		}
	}

	private fun renderPreviousContent(
		`$this$IconButton`: `as`,
		`$composer`: n,
		`$changed`: Int,
	) {
		q.a(
			`$composer`,
			"C133@8423L9:VisitReserveDialog.kt#omv17a",
		)
		if (`$composer`.a(`$changed` and 0b0001_0001 != 0b0001_0000, `$changed` and 1)) {
			if (q.b()) {
				q.a(
					2097551649,
					`$changed`,
					-1,
					"com.taldarix.nightfront.ui.screens.ComposableSingletons\$VisitReserveDialogKt.lambda\$2097551649.<anonymous> (VisitReserveDialog.kt:133)",
				)
			}
			bk.a(
				"◀",
				null,
				0L,
				null,
				0L,
				null,
				null,
				null,
				0L,
				null,
				null,
				0L,
				0,
				false,
				0,
				0,
				null,
				null,
				`$composer`,
				0b0000_0110,
				0,
				0b0000_0011_1111_1111_1111_1110,
			)
			if (q.b()) {
				q.c()
			}
		} else {
			`$composer`.n()
		}
	}

	private fun renderNextContent(
		`$this$IconButton`: `as`,
		`$composer`: n,
		`$changed`: Int,
	) {
		q.a(
			`$composer`,
			"C146@9228L9:VisitReserveDialog.kt#omv17a",
		)
		if (`$composer`.a(`$changed` and 0b0001_0001 != 0b0001_0000, `$changed` and 1)) {
			if (q.b()) {
				q.a(
					423116170,
					`$changed`,
					-1,
					"com.taldarix.nightfront.ui.screens.ComposableSingletons\$VisitReserveDialogKt.lambda\$423116170.<anonymous> (VisitReserveDialog.kt:146)",
				)
			}
			bk.a(
				"▶",
				null,
				0L,
				null,
				0L,
				null,
				null,
				null,
				0L,
				null,
				null,
				0L,
				0,
				false,
				0,
				0,
				null,
				null,
				`$composer`,
				0b0000_0110,
				0,
				0b0000_0011_1111_1111_1111_1110,
			)
			if (q.b()) {
				q.c()
			}
		} else {
			`$composer`.n()
		}
	}

	private fun renderAddExposureContent(
		`$this$TextButton`: `as`,
		`$composer`: n,
		`$changed`: Int,
	) {
		q.a(
			`$composer`,
			"C206@13504L23:VisitReserveDialog.kt#omv17a",
		)
		if (`$composer`.a(`$changed` and 0b0001_0001 != 0b0001_0000, `$changed` and 1)) {
			if (q.b()) {
				q.a(
					1557691100,
					`$changed`,
					-1,
					"com.taldarix.nightfront.ui.screens.ComposableSingletons\$VisitReserveDialogKt.lambda\$1557691100.<anonymous> (VisitReserveDialog.kt:206)",
				)
			}
			bk.a(
				"+ Add exposure",
				null,
				0L,
				null,
				0L,
				null,
				null,
				null,
				0L,
				null,
				null,
				0L,
				0,
				false,
				0,
				0,
				null,
				null,
				`$composer`,
				0b0000_0110,
				0,
				0b0000_0011_1111_1111_1111_1110,
			)
			if (q.b()) {
				q.c()
			}
		} else {
			`$composer`.n()
		}
	}

	private fun renderUseObjectRowsContent(
		`$this$TextButton`: `as`,
		`$composer`: n,
		`$changed`: Int,
	) {
		q.a(
			`$composer`,
			"C217@14588L30:VisitReserveDialog.kt#omv17a",
		)
		if (`$composer`.a(`$changed` and 0b0001_0001 != 0b0001_0000, `$changed` and 1)) {
			if (q.b()) {
				q.a(
					-2095420762,
					`$changed`,
					-1,
					"com.taldarix.nightfront.ui.screens.ComposableSingletons\$VisitReserveDialogKt.lambda\$-2095420762.<anonymous> (VisitReserveDialog.kt:217)",
				)
			}
			bk.a(
				"Use the object's rows",
				null,
				0L,
				null,
				0L,
				null,
				null,
				null,
				0L,
				null,
				null,
				0L,
				0,
				false,
				0,
				0,
				null,
				null,
				`$composer`,
				0b0000_0110,
				0,
				0b0000_0011_1111_1111_1111_1110,
			)
			if (q.b()) {
				q.c()
			}
		} else {
			`$composer`.n()
		}
	}

	private fun renderMaxAirmassLabel(
		`$composer`: n,
		`$changed`: Int,
	) {
		q.a(
			`$composer`,
			"C223@14959L33:VisitReserveDialog.kt#omv17a",
		)
		// The lambdas without a receiver test bits 0 and 1 instead. The check is false only when
		// ($changed and 3) == 2: 2 gives false, 3 gives true.
		if (`$composer`.a(`$changed` and 0b0000_0011 != 0b0000_0010, `$changed` and 1)) {
			if (q.b()) {
				q.a(
					-947815570,
					`$changed`,
					-1,
					"com.taldarix.nightfront.ui.screens.ComposableSingletons\$VisitReserveDialogKt.lambda\$-947815570.<anonymous> (VisitReserveDialog.kt:223)",
				)
			}
			bk.a(
				"Max airmass",
				null,
				0L,
				null,
				0L,
				null,
				null,
				null,
				0L,
				null,
				null,
				0L,
				0,
				false,
				0,
				0,
				null,
				null,
				`$composer`,
				0b0000_0110,
				0,
				0b0000_0011_1111_1111_1111_1110,
			)
			if (q.b()) {
				q.c()
			}
		} else {
			`$composer`.n()
		}
	}

	private fun renderMaxAirmassPlaceholder(
		`$composer`: n,
		`$changed`: Int,
	) {
		q.a(
			`$composer`,
			"C227@15316L10,227@15282L55:VisitReserveDialog.kt#omv17a",
		)
		if (`$composer`.a(`$changed` and 0b0000_0011 != 0b0000_0010, `$changed` and 1)) {
			if (q.b()) {
				q.a(
					805437411,
					`$changed`,
					-1,
					"com.taldarix.nightfront.ui.screens.ComposableSingletons\$VisitReserveDialogKt.lambda\$805437411.<anonymous> (VisitReserveDialog.kt:227)",
				)
			}
			// The 18th argument is given here, so bit 17 of the last argument is cleared:
			// 0b0000_0001_1111... instead of 0b0000_0011_1111.... Passing a value without clearing
			// its bit, or clearing a bit without passing a value, breaks the pattern the other
			// calls keep.
			bk.a(
				"2.0",
				null,
				0L,
				null,
				0L,
				null,
				null,
				null,
				0L,
				null,
				null,
				0L,
				0,
				false,
				0,
				0,
				null,
				ae.a.b(`$composer`, 0b0000_0110).l(),
				`$composer`,
				0b0000_0110,
				0,
				0b0000_0001_1111_1111_1111_1110,
			)
			if (q.b()) {
				q.c()
			}
		} else {
			`$composer`.n()
		}
	}

	private fun renderCloseContent(
		`$this$Button`: `as`,
		`$composer`: n,
		`$changed`: Int,
	) {
		q.a(
			`$composer`,
			"C389@24376L11,389@24344L50:VisitReserveDialog.kt#omv17a",
		)
		if (`$composer`.a(`$changed` and 0b0001_0001 != 0b0001_0000, `$changed` and 1)) {
			if (q.b()) {
				q.a(
					-651207625,
					`$changed`,
					-1,
					"com.taldarix.nightfront.ui.screens.ComposableSingletons\$VisitReserveDialogKt.lambda\$-651207625.<anonymous> (VisitReserveDialog.kt:389)",
				)
			}
			// The third argument carries a value here, so bit 2 of the last argument is cleared
			// and it ends in 1010 rather than 1110.
			bk.a(
				"✕",
				null,
				ae.a.a(`$composer`, 0b0000_0110).w(),
				null,
				0L,
				null,
				null,
				null,
				0L,
				null,
				null,
				0L,
				0,
				false,
				0,
				0,
				null,
				null,
				`$composer`,
				0b0000_0110,
				0,
				0b0000_0011_1111_1111_1111_1010,
			)
			if (q.b()) {
				q.c()
			}
		} else {
			`$composer`.n()
		}
	}
}
