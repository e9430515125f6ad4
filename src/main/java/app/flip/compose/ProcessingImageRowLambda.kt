package app.flip.compose

import A.O_2
import T.m_2
import T.p_2

internal class ProcessingImageRowLambda(
    private val source: FlipSource,
    private val onClick: Function0<Unit>
) : Function3<O_2, m_2, Int, Unit> {
    /**
     * Row content showing an uploaded image with the given click handler.
     */
    override fun invoke(scope: O_2, composer: m_2, changed: Int) {
        // Nothing changed: skip this group
        if ((changed and 17) == 16 && composer.j()) {
            composer.L()
            return
        }
        if (p_2.M()) {
            p_2.U(
                -217897491,
                changed,
                -1,
                "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:271)"
            )
        }
        // Throws ClassCastException unless the source is a DrawableSource, so this row is only
        // valid for uploaded images.
        showUploadedImage(source as FlipSource.DrawableSource, onClick, composer, 0)
        if (p_2.M()) {
            p_2.T()
        }

    }

}
