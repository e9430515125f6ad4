package app.flip.compose

import C.c_2
import T.m_2
import T.p_2
import b0.d_2

/**
 * Outer item slot that wraps the status row in an item row, with the same source and handler.
 */
internal class ContentLinkItemLambda(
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
                79565412,
                changed,
                -1,
                "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:291)"
            )
        }
        // The group key here must equal the one ContentLinkItemRowLambda passes to p_2.U; changing
        // one without the other breaks group matching.
        showItemRow(
            d_2.d(
                289857264,
                true,
                ContentLinkItemRowLambda(source, onClick),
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
