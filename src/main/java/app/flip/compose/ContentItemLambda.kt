package app.flip.compose

import C.c_2
import T.m_2
import T.p_2
import b0.d_2

/**
 * Outer item slot that wraps the website row in an item row, passing the same source and click
 * handler through.
 */
internal class ContentItemLambda(private val source: FlipSource, private val onClick: () -> Unit) :
    Function3<c_2, m_2, Int, Unit> {
    override fun invoke(scope: c_2, composer: m_2, changed: Int) {
        // Nothing changed: skip this group
        if ((changed and 17) == 16 && composer.j()) {
            composer.L()
            return
        }
        if (p_2.M()) {
            p_2.U(
                -89686173,
                changed,
                -1,
                "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:284)"
            )
        }
        // The inner lambda's group key must match the key passed to p_2.U inside
        // ContentItemRowLambda, so both stay in step when either changes.
        showItemRow(
            d_2.d(
                120605679,
                true,
                ContentItemRowLambda(source, onClick),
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
