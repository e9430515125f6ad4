/*
 * Row content showing ExistingArticle; source must be an ItemSource, or the cast throws
 * ClassCastException.
 */
package app.flip.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal fun ItemRowLambda(
    source: FlipSource,
    onClick: Function0<Unit>
): @Composable RowScope.() -> Unit = {
        ExistingArticle(source as FlipSource.ItemSource, onClick)
}
