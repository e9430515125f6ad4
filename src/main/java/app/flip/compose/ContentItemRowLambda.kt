/*
 * Row content showing SelectedWebsite; source must be an ArticleSource, or the cast throws
 * ClassCastException.
 */
package app.flip.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal fun ContentItemRowLambda(
    source: FlipSource,
    onClick: Function0<Unit>
): @Composable RowScope.() -> Unit = {
        SelectedWebsite(source as FlipSource.ArticleSource, onClick)
}
