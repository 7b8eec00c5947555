package com.taldarix.nightfront.targets

import androidx.compose.b.f.`as`
import androidx.compose.material3.ae
import androidx.compose.material3.bk

/**
 * Shared composable lambdas for the static text labels of the analysis screen.
 */
object AnalysisScreenSingletons {
    /**
     * The key 678290670 appears three times: in g.a, in the q.a call and in the string inside it.
     * All three must change together, and no other lambda in this object may use the same key.
     */
    val clearTableLabel: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(678290670, false, { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
            var __changed = changed
            // This runs before the branch, so it happens on both the render path and the else
            // path.
            androidx.compose.d.q.a(
                composer,
                "C624@38983L25:AnalysisScreen.kt#omv17a"
            )
            // The test is false only when bit 0x10 is set and bit 0x1 is clear. For example,
            // changed = 0x10 gives 16 == 16 and falls to the else branch, while changed = 0x11
            // gives 17 and renders. The low bit is also passed on as the second argument.
            if (composer.a((__changed and 0x11) != 16, __changed and 1)) {
                // The opening call here and the closing q.c() below are guarded by the same q.b()
                // check, so they only ever run as a pair.
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.a(
                        678290670,
                        __changed,
                        -1,
                        "com.taldarix.nightfront.ui.screens.ComposableSingletons\$AnalysisScreenKt.lambda\$678290670.<anonymous> (AnalysisScreen.kt:624)"
                    )
                }
                // The cast below is unchecked against the type arguments, because generics are
                // erased. A lambda whose parameter list does not match Function3<`as`, n, Int,
                // Unit> would fail only when it is invoked.
                bk.a(
                    "Clear table",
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
                    composer,
                    6,
                    0,
                    0x3FFFE
                )
                if (androidx.compose.d.q.b()) {
                    androidx.compose.d.q.c()
                }
            } else {
                composer.n()
            }
        }) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This is built the same way as clearTableLabel, with key -983444918. That key must stay in
     * step across its three uses.
     */
    val applyTableLabel: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -983444918,
            false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                var __changed = changed
                androidx.compose.d.q.a(
                    composer,
                    "C684@44047L26:AnalysisScreen.kt#omv17a"
                )
                if (composer.a((__changed and 0x11) != 16, __changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.a(
                            -983444918,
                            __changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons\$AnalysisScreenKt.lambda\$-983444918.<anonymous> (AnalysisScreen.kt:684)"
                        )
                    }
                    bk.a(
                        "Apply table",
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
                        composer,
                        6,
                        0,
                        0x3FFFE
                    )
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.c()
                    }
                } else {
                    composer.n()
                }
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * Unlike the other labels, this one is a Function2 with no `as` scope. Callers must invoke it
     * with only the composer and the changed flags.
     */
    val forecastSourceHeader: Function2<androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -1300073697,
            false,
            { composer: androidx.compose.d.n, changed: Int ->
                var __changed = changed
                androidx.compose.d.q.a(
                    composer,
                    "C795@51512L10,795@51464L70:AnalysisScreen.kt#omv17a"
                )
                // This lambda has no scope parameter, so it tests 0x3 against 2 rather than 0x11
                // against 16. For example, changed = 2 gives false and takes the else branch,
                // while changed = 3 gives true.
                if (composer.a((__changed and 0x3) != 2, __changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.a(
                            -1300073697,
                            __changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons\$AnalysisScreenKt.lambda\$-1300073697.<anonymous> (AnalysisScreen.kt:795)"
                        )
                    }
                    // The only non-null argument in this call is ae.a.b(composer, 6).i(), so the
                    // final mask is 0x1FFFE rather than the 0x3FFFE the other labels use. The two
                    // differ by bit 0x20000 alone. A change to which arguments are passed must
                    // change this mask to match.
                    bk.a(
                        "By forecast source",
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
                        ae.a.b(composer, 6).i(),
                        composer,
                        6,
                        0,
                        0x1FFFE
                    )
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.c()
                    }
                } else {
                    composer.n()
                }
            }
        ) as Function2<androidx.compose.d.n, Int, Unit>

    /**
     * This is built the same way as clearTableLabel, with key -427416143. That key must stay in
     * step across its three uses.
     */
    val showInFolderLabel: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            -427416143,
            false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                var __changed = changed
                androidx.compose.d.q.a(
                    composer,
                    "C880@55798L33:AnalysisScreen.kt#omv17a"
                )
                if (composer.a((__changed and 0x11) != 16, __changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.a(
                            -427416143,
                            __changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons\$AnalysisScreenKt.lambda\$-427416143.<anonymous> (AnalysisScreen.kt:880)"
                        )
                    }
                    bk.a(
                        "Show in Folder",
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
                        composer,
                        6,
                        0,
                        0x3FFFE
                    )
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.c()
                    }
                } else {
                    composer.n()
                }
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>

    /**
     * This is built the same way as clearTableLabel, with key 1854142298. That key must stay in
     * step across its three uses.
     */
    val copyLabel: Function3<`as`, androidx.compose.d.n, Int, Unit> =
        androidx.compose.d.d.g.a(
            1854142298,
            false,
            { scope: `as`, composer: androidx.compose.d.n, changed: Int ->
                var __changed = changed
                androidx.compose.d.q.a(
                    composer,
                    "C907@57311L23:AnalysisScreen.kt#omv17a"
                )
                if (composer.a((__changed and 0x11) != 16, __changed and 1)) {
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.a(
                            1854142298,
                            __changed,
                            -1,
                            "com.taldarix.nightfront.ui.screens.ComposableSingletons\$AnalysisScreenKt.lambda\$1854142298.<anonymous> (AnalysisScreen.kt:907)"
                        )
                    }
                    bk.a(
                        "Copy",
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
                        composer,
                        6,
                        0,
                        0x3FFFE
                    )
                    if (androidx.compose.d.q.b()) {
                        androidx.compose.d.q.c()
                    }
                } else {
                    composer.n()
                }
            }
        ) as Function3<`as`, androidx.compose.d.n, Int, Unit>
}
