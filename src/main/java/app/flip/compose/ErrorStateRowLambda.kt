package app.flip.compose

import A.O_2
import T.m_2
import T.p_2
import K0.h_2
import flipboard.core.R

/**
 * Row content for a generic error: the error title with the image-error description, shown as an
 * error item.
 */
internal class ErrorStateRowLambda(private val onClick: () -> Unit) : Function3<O_2, m_2, Int, Unit> {
    override fun invoke(scope: O_2, composer: m_2, changed: Int) {
        // Nothing changed: skip this group
        if ((changed and 17) == 16 && composer.j()) {
            composer.L()
            return
        }
        if (p_2.M()) {
            p_2.U(
                -556400661,
                changed,
                -1,
                "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:249)"
            )
        }
        val title =
            h_2.a(
                R.string.flip_compose_loading_state_error_title,
                composer,
                0
            )
        val description =
            h_2.a(
                R.string.flip_compose_loading_state_error_image_description,
                composer,
                0
            )
        // Uses the error presentation, so onClick is the action offered from the error row.
        showProcessingItemError(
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
