package app.flip.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.flipboard.ui.core.R
import components.flIconButtonVector

/**
 * Animated top bar icon button that calls [onClick] when pressed.
 */
internal class TopBarVisibilityLambda(private val onClick: () -> Unit) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    /**
     * Unlike the singleton lambdas, this body has no skip check, so it runs in full every time it
     * is invoked.
     */
    override fun invoke(visibilityScope: AnimatedVisibilityScope, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(
                1193721001,
                changed,
                -1,
                "com.flipboard.flip.TopBar.<anonymous>.<anonymous>.<anonymous> (SelectUrlContentScreen.kt:169)"
            )
        }
        // The icon vector is resolved on each invocation and is not remembered between calls.
        val icon = Q.b_2.a(O.a_2.b_2.a)
        val tint = K0.a_2.a(R.color.text_primary, composer, 0)
       // default = 60 marks tooltip, size, activated and modifier as defaulted, which is why they
       // are passed as null or false here.
       flIconButtonVector(
            imageVector = icon,
            onClick = onClick,
            tooltip = null,
            size = null,
            activated = false,
            modifier = null,
            tint = tint,
            composer = composer,
            changed = 0,
            default = 60
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
