package app.flip.compose

import A.O_2
import T.m_2
import T.p_2

internal class ContentLinkItemRowLambda(
    private val source: FlipSource,
    private val onClick: Function0<Unit>
) : Function3<O_2, m_2, Int, Unit> {
    /**
     * Content of one item row: shows the existing status for an image source with the given click
     * handler.
     */
    override fun invoke(scope: O_2, composer: m_2, changed: Int) {
        // Nothing changed: skip this group
        if ((changed and 17) == 16 && composer.j()) {
            composer.L()
            return
        }
        if (p_2.M()) {
            p_2.U(
                289857264,
                changed,
                -1,
                "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:292)"
            )
        }
        // Throws ClassCastException unless the source is an ImageSource, so this row is only valid
        // for image sources.
        showExistingStatus(source as FlipSource.ImageSource, onClick, composer, 0)
        if (p_2.M()) {
            p_2.T()
        }

    }

}
