package com.taldarix.nightfront.ui.components

import kotlin.Function2
import kotlin.Function3

/**
 * Every property is built once, when the object is first used, and then shared by all callers. All
 * seventeen follow the same layout, so a change to one shape usually belongs in all of them.
 */
object MoveDialogLambdas {

    /**
     * The key passed first must equal the number in the lambda name of the trace string below.
     * Each property has a different key, so a new entry needs its own number rather than a copy of
     * a neighbour's.
     */
    val moveToAnotherComputerLabel = androidx.compose.d.d.g.a(
        -899686081,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C45@2124L21:MoveDialog.kt#c5n3vx")
            // The body runs unless the masked bits equal exactly 16. For changed = 16, 16 and 0x11
            // gives 16, so the else branch runs. For changed = 17, the result is 17, so the body
            // runs; bit 0 is also passed on as the second argument.
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                // The opening call here and the closing call after the label sit under the same
                // check, so they always come in pairs. Removing one means removing the other.
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        -899686081,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024-899686081.<anonymous> (MoveDialog.kt:45)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Move to another computer\u2026", null, 0L, null, 0L, null, null, null, 0L,
                    null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                // Reached only when the mask test fails, for example changed = 16. The label is
                // not emitted on that pass.
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    val importBundleLabel = androidx.compose.d.d.g.a(
        -1716583459,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C62@2875L27:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        -1716583459,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024-1716583459.<anonymous> (MoveDialog.kt:62)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Import a bundle\u2026", null, 0L, null, 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    val closeMarkLabel = androidx.compose.d.d.g.a(
        473549118,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C82@3723L22:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        473549118,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024473549118.<anonymous> (MoveDialog.kt:82)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "\u2715", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    val exportEllipsisLabel = androidx.compose.d.d.g.a(
        -775645057,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C127@5731L21:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        -775645057,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024-775645057.<anonymous> (MoveDialog.kt:127)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Export\u2026", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    val importEllipsisLabel = androidx.compose.d.d.g.a(
        1788752744,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C131@5994L21:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        1788752744,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u00241788752744.<anonymous> (MoveDialog.kt:131)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Import\u2026", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Four properties render "Close" and two render "Cancel". Each keeps its own key and trace
     * text, so merging them into one property would change those values.
     */
    val closeLabel = androidx.compose.d.d.g.a(
        -56487384,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C136@6226L20:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        -56487384,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024-56487384.<anonymous> (MoveDialog.kt:136)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Close", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                    0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    val leaveGalleryOutLabel = androidx.compose.d.d.g.a(
        905131508,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C163@7989L28:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        905131508,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024905131508.<anonymous> (MoveDialog.kt:163)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Leave the gallery out; I will copy its folder myself", null, 0L, null, 0L,
                    null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This is the only property with no scope parameter. It is cast to Function2 and uses its own
     * mask test, so copying a neighbour's Function3 shape here would break both the cast and the
     * test.
     */
    val saveAsTitle = androidx.compose.d.d.g.a(
        -525989299,
        false,
        { composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C171@8592L26:MoveDialog.kt#c5n3vx")
            // With two lambda parameters, only the low two bits are tested. For changed = 2 the
            // test is false and the else branch runs. For changed = 3 or 0 the body runs and the
            // title is emitted.
            if (composer.a((changed and 3) != 2, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        -525989299,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024-525989299.<anonymous> (MoveDialog.kt:171)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Save as", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function2<androidx.compose.d.n, Int, Unit>

    val chooseWhereToSaveLabel = androidx.compose.d.d.g.a(
        -740271757,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C174@8841L21:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        -740271757,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024-740271757.<anonymous> (MoveDialog.kt:174)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Choose where to save\u2026", null, 0L, null, 0L, null, null, null, 0L,
                    null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    val cancelLabel = androidx.compose.d.d.g.a(
        154098392,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C194@9819L21:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        154098392,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024154098392.<anonymous> (MoveDialog.kt:194)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Cancel", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    val secondCloseLabel = androidx.compose.d.d.g.a(
        -1639745748,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C198@10064L20:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        -1639745748,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024-1639745748.<anonymous> (MoveDialog.kt:198)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Close", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                    0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    val thirdCloseLabel = androidx.compose.d.d.g.a(
        -1727133246,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C200@10167L20:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        -1727133246,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024-1727133246.<anonymous> (MoveDialog.kt:200)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Close", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                    0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    val exportLabel = androidx.compose.d.d.g.a(
        -2052718305,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C203@10323L20:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        -2052718305,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024-2052718305.<anonymous> (MoveDialog.kt:203)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Export", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    val fourthCloseLabel = androidx.compose.d.d.g.a(
        1772768146,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C238@12234L20:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        1772768146,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u00241772768146.<anonymous> (MoveDialog.kt:238)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Close", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                    0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    val quitLabel = androidx.compose.d.d.g.a(
        -2121367954,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C241@12507L19:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        -2121367954,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024-2121367954.<anonymous> (MoveDialog.kt:241)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Quit NightFront", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L,
                    0, false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Same text as cancelLabel but a separate key and trace text.
     */
    val secondCancelLabel = androidx.compose.d.d.g.a(
        1932846811,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C245@12664L21:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        1932846811,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u00241932846811.<anonymous> (MoveDialog.kt:245)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Cancel", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

    val backLabel = androidx.compose.d.d.g.a(
        671795664,
        false,
        { scope: androidx.compose.b.f.`as`, composer: androidx.compose.d.n, changed: Int ->
            androidx.compose.d.q.a(composer, "C246@12788L19:MoveDialog.kt#c5n3vx")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        671795664,
                        changed,
                        -1,
                        "com.taldarix.nightfront.ui.components.ComposableSingletons\u0024MoveDialogKt.lambda\u0024671795664.<anonymous> (MoveDialog.kt:246)"
                    )
                }
                androidx.compose.material3.bk.a(
                    "Back", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                    0, 0, null, null, composer, 6, 0, 262142
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }
    ) as Function3<androidx.compose.b.f.`as`, androidx.compose.d.n, Int, Unit>

}
