/*
 * Wraps ContentItemRowLambda's row content in ItemRow to form a lazy-list item.
 */
package app.flip.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ContentItemLambda(source: FlipSource, onClick: () -> Unit): @Composable LazyItemScope.() -> Unit =
    {
        ItemRow(ContentItemRowLambda(source, onClick))
    }
