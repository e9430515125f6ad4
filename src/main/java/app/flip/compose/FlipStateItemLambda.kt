/*
 * Lazy-list item wrapping FlipStateRowLambda in ItemRow and forwarding onClick unchanged.
 */
package app.flip.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun FlipStateItemLambda(onClick: () -> Unit): @Composable LazyItemScope.() -> Unit = {
        ItemRow(FlipStateRowLambda(onClick))
}
