package app.flip.compose

import C.c_2
import T.m_2
import T.p_2
import b0.d_2

/**
 * Outer item slot that wraps the web-error row in an item row, passing the domain source through.
 */
internal class ErrorWebItemLambda(
    private val source: FlipSource,
    private val onClick: Function0<Unit>
) : Function3<c_2, m_2, Int, Unit> {
    override fun invoke(scope: c_2, composer: m_2, changed: Int) {
        // Nothing changed: skip this group
        if ((changed and 17) == 16 && composer.j()) {
            composer.L()
            return
        }
        if (p_2.M()) {
            p_2.U(
                -597440928,
                changed,
                -1,
                "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:259)"
            )
        }
        // The group key must equal the one ErrorWebRowLambda passes to p_2.U; keep both in step.
        showItemRow(
            d_2.d(
                -387149076,
                true,
                ErrorWebRowLambda(source, onClick),
                composer,
                54
            ),
            composer, 6
        )
        if (p_2.M()) {
            p_2.T()
        }
    }
}
