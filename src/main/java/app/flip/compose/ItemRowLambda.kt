package app.flip.compose

import A.O_2
import T.m_2
import T.p_2

internal class ItemRowLambda(
    private val source: FlipSource,
    private val onClick: Function0<Unit>
) : Function3<O_2, m_2, Int, Unit> {
    /**
     * Row content showing an existing article with the given click handler.
     */
    override fun invoke(scope: O_2, composer: m_2, changed: Int) {
        // Nothing changed: skip this group
        if ((changed and 17) == 16 && composer.j()) {
            composer.L()
            return
        }
        if (p_2.M()) {
            p_2.U(
                -48645906,
                changed,
                -1,
                "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:278)"
            )
        }
        // Throws ClassCastException unless the source is an ItemSource, so this row only suits
        // existing articles.
        showExistingArticle(source as FlipSource.ItemSource, onClick, composer, 0)
        if (p_2.M()) {
            p_2.T()
        }

    }

}
