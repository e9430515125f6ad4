package flipboard.gui

import A.Q_2
import C.c_2
import K0.h_2
import N.D0_2
import T.m_2
import T.p_2
import androidx.compose.foundation.layout.o_2
import b0.d_2
import b1.i_2
import flipboard.core.AppResources

/**
 * Each property holds a composable lambda built once by d_2.b with a fixed key, so recomposition
 * reuses the same lambda instance.
 */
object MagazineInfoComposables {
    val itemContent: (c_2, m_2, Int) -> Unit =
        d_2.b(
            -740606841,
            false
        ) { _: c_2, composer: m_2, changed: Int ->
            if ((changed and 0x11 == 16) && composer.j()) {
                composer.L()
            } else {
                // The p_2.U/p_2.T pair runs only while p_2.M() is true and must stay balanced:
                // every U call is matched by a T call at the end of the same branch.
                if (p_2.M()) {
                    p_2.U(
                        -740606841,
                        changed,
                        -1,
                        "flipboard.gui.ComposableSingletons\$MagazineInfoDialogKt.lambda\$-740606841.<anonymous> (MagazineInfoDialog.kt:262)"
                    )
                }

                // The trailing 6 is the changed-flags argument passed along with the composer.
                Q_2.a(
                    o_2.i(g0.m_2.a_5, i_2.k(16)),
                    composer,
                    6
                )

                if (p_2.M()) {
                    p_2.T()
                }
            }
        } as (c_2, m_2, Int) -> Unit

    val areYouSureDialogContent: (m_2, Int) -> Unit =
        d_2.b(
            154205124,
            false
        ) { composer: m_2, changed: Int ->
            if ((changed and 3 == 2) && composer.j()) {
                composer.L()
            } else {
                if (p_2.M()) {
                    p_2.U(
                        154205124,
                        changed,
                        -1,
                        "flipboard.gui.ComposableSingletons\$MagazineInfoDialogKt.lambda\$154205124.<anonymous> (MagazineInfoDialog.kt:287)"
                    )
                }

                // The final 131070 is a default mask telling D0_2.b which of the null and 0
                // arguments stand for their defaults rather than real values.
                D0_2.b(
                    h_2.a(AppResources.string.are_you_sure, composer, 0),
                    null,
                    0L,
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
                    0,
                    0,
                    131070
                )

                if (p_2.M()) {
                    p_2.T()
                }
            }
        } as (m_2, Int) -> Unit

    /**
     * Same text as areYouSureDialogContent, but kept as a separate lambda with its own key.
     */
    val areYouSureContent: (m_2, Int) -> Unit =
        d_2.b(
            -1627783897,
            false
        ) { composer: m_2, changed: Int ->
            if ((changed and 3 == 2) && composer.j()) {
                composer.L()
            } else {
                if (p_2.M()) {
                    p_2.U(
                        -1627783897,
                        changed,
                        -1,
                        "flipboard.gui.ComposableSingletons\$MagazineInfoDialogKt.lambda\$-1627783897.<anonymous> (MagazineInfoDialog.kt:309)"
                    )
                }

                D0_2.b(
                    h_2.a(AppResources.string.are_you_sure, composer, 0),
                    null,
                    0L,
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
                    0,
                    0,
                    131070
                )

                if (p_2.M()) {
                    p_2.T()
                }
            }
        } as (m_2, Int) -> Unit
}
