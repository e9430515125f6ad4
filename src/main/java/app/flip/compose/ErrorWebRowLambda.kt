/*
 * Row content for a failed web load, showing ProcessingItemError with the shared error title and a
 * domain-specific description.
 */
package app.flip.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

/**
 * The description is a format resource filled with the source's urlDomain. If source is not a
 * DomainSource, the cast throws ClassCastException when this composes.
 */
internal fun ErrorWebRowLambda(
    source: FlipSource,
    onClick: Function0<Unit>
): @Composable RowScope.() -> Unit = {
        val title = stringResource(
            R.string.flip_compose_loading_state_error_title
        )
        val description =
            stringResource(
                R.string.flip_compose_loading_state_error_web_description_format,
                (source as FlipSource.DomainSource).urlDomain
            )
        ProcessingItemError(title, description, onClick)
}
