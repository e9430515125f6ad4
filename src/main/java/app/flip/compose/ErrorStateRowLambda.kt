/*
 * Row content for the image error state. It resolves the shared error title and an image-specific
 * description from string resources, then hands both, with onClick, to ProcessingItemError. Both
 * strings are read during composition, so they follow the current configuration.
 */
package app.flip.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal fun ErrorStateRowLambda(onClick: () -> Unit): @Composable RowScope.() -> Unit = {
        val title =
            stringResource(
                R.string.flip_compose_loading_state_error_title
            )
        val description =
            stringResource(
                R.string.flip_compose_loading_state_error_image_description
            )
        ProcessingItemError(
            title,
            description,
            onClick
        )
}
