/*
 * Row content for the processing state. It resolves the processing title and description from
 * string resources and passes them, with onClick, to ProcessingItemLoading. FlipStateRowLambda
 * uses the same loading view with flip-specific strings.
 */
package app.flip.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal fun ProcessingStateRowLambda(onClick: () -> Unit): @Composable RowScope.() -> Unit = {
        val title =
            stringResource(
                R.string.flip_compose_loading_state_processing_title
            )
        val description =
            stringResource(
                R.string.flip_compose_loading_state_processing_description
            )
        ProcessingItemLoading(
            title,
            description,
            onClick
        )
}
