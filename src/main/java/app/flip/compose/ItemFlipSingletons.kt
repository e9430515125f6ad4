package app.flip.compose

import K0.h_2
import N.D0_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import flipboard.core.R

/**
 * Holds the reusable composable lambda for the item flip header.
 */
internal object ItemFlipSingletons {
    /**
     * Text showing the confirm-email header title.
     */
    val itemHeaderLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1031378756, false) { composer: Composer, changed: Int ->
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    1031378756,
                    changed,
                    -1,
                    "com.flipboard.flip.ComposableSingletons\$ItemFlipPresenterKt.lambda\$1031378756.<anonymous> (ItemFlipPresenter.kt:584)"
                )
            }
            // Only the text argument is supplied. The trailing 131070 mask marks the remaining
            // parameters as defaults, so the nulls and zeros that follow are placeholders rather
            // than real values.
            D0_2.b(
                h_2.a(R.string.confirm_email_header_title, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, 0, null, null, composer, 0, 0, 131070
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function2<Composer, Int, Unit>
}
