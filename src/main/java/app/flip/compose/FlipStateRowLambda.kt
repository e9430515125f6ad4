package app.flip.compose

import A.O_2
import T.m_2
import T.p_2
import K0.h_2
import flipboard.core.R

/**
 * Row content for the flip state: same loading item as processing, but with the flip title and
 * description strings.
 */
internal class FlipStateRowLambda(private val onClick: () -> Unit) : Function3<O_2, m_2, Int, Unit> {
    override fun invoke(scope: O_2, composer: m_2, changed: Int) {
        // Nothing changed: skip this group
        if ((changed and 17) == 16 && composer.j()) {
            composer.L()
            return
        }
        if (p_2.M()) {
            p_2.U(
                -725652246,
                changed,
                -1,
                "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:238)"
            )
        }
        val title =
            h_2.a(
                R.string.flip_compose_loading_state_flip_title,
                composer,
                0
            )
        val description =
            h_2.a(
                R.string.flip_compose_loading_state_flip_description,
                composer,
                0
            )
        // Uses the loading presentation; only the string resources differ from the processing row.
        showProcessingItemLoading(
            title,
            description,
            onClick,
            composer,
            0
        )
        if (p_2.M()) {
            p_2.T()
        }

    }

}
