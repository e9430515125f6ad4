package app.flip.compose

import A.O_2
import T.m_2
import T.p_2

internal class ContentItemRowLambda(
    private val source: FlipSource,
    private val onClick: Function0<Unit>
) : Function3<O_2, m_2, Int, Unit> {
    /**
     * Content of one item row: shows the selected website for an article source and forwards the
     * click handler.
     */
    override fun invoke(scope: O_2, composer: m_2, changed: Int) {
        // Nothing changed: skip this group
        if ((changed and 17) == 16 && composer.j()) {
            composer.L()
            return
        }
        if (p_2.M()) {
            p_2.U(
                120605679,
                changed,
                -1,
                "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:285)"
            )
        }
        // Throws ClassCastException unless the source is an ArticleSource, so this row may only be
        // built for article sources.
        showSelectedWebsite(source as FlipSource.ArticleSource, onClick, composer, 0)
        if (p_2.M()) {
            p_2.T()
        }

    }

}
