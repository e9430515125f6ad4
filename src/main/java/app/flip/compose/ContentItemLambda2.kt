/*
 * Returns a lazy-list item lambda that shows an ItemRow built by ItemRowLambda from the source and
 * click handler.
 */
package app.flip.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ContentItemLambda2(
    source: FlipSource,
    onClick: () -> Unit
): @Composable LazyItemScope.() -> Unit =
    {
        ItemRow(
            ItemRowLambda(source, onClick)
        )
    }
