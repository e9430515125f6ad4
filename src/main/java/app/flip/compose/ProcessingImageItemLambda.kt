package app.flip.compose

import C.c_2
import T.m_2
import T.p_2
import b0.d_2

/**
 * Outer item slot that wraps the uploaded-image row in an item row.
 */
internal class ProcessingImageItemLambda(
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
                -428189343,
                changed,
                -1,
                "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:270)"
            )
        }
        // The group key must equal the one ProcessingImageRowLambda passes to p_2.U; keep both in
        // step.
        showItemRow(
            d_2.d(
                -217897491,
                true,
                ProcessingImageRowLambda(source, onClick),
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
