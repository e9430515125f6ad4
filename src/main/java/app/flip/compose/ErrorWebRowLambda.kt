package app.flip.compose

import A.O_2
import T.m_2
import T.p_2
import K0.h_2
import flipboard.core.R

/**
 * Row content for a web error: the shared error title plus a description naming the failing
 * domain.
 */
internal class ErrorWebRowLambda(
    private val source: FlipSource,
    private val onClick: Function0<Unit>
) : Function3<O_2, m_2, Int, Unit> {
    override fun invoke(scope: O_2, composer: m_2, changed: Int) {
        // Nothing changed: skip this group
        if ((changed and 17) == 16 && composer.j()) {
            composer.L()
            return
        }
        if (p_2.M()) {
            p_2.U(
                -387149076,
                changed,
                -1,
                "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:260)"
            )
        }
        val title = h_2.a(
            R.string.flip_compose_loading_state_error_title,
            composer, 0
        )
        // The description is a format string filled with the source's domain; the cast throws
        // unless the source is a DomainSource.
        val description =
            h_2.b(
                R.string.flip_compose_loading_state_error_web_description_format,
                arrayOf<Any?>(
                    (source as FlipSource.DomainSource).urlDomain
                ),
                composer,
                0
            )
        showProcessingItemError(title, description, onClick, composer, 0)
        if (p_2.M()) {
            p_2.T()
        }

    }

}
