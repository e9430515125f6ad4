/*
 * Row content for the in-progress flip state. The flip-specific title and description go, with
 * onClick, to ProcessingItemLoading. ProcessingStateRowLambda uses the same loading view with
 * processing strings.
 */
package app.flip.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal fun FlipStateRowLambda(onClick: () -> Unit): @Composable RowScope.() -> Unit = {
        val title =
            stringResource(
                R.string.flip_compose_loading_state_flip_title
            )
        val description =
            stringResource(
                R.string.flip_compose_loading_state_flip_description
            )
        ProcessingItemLoading(
            title,
            description,
            onClick
        )
}
