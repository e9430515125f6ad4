/*
 * Lazy-list item wrapping ErrorStateRowLambda in ItemRow and passing onClick through unchanged.
 */
package app.flip.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ErrorStateItemLambda(onClick: () -> Unit): @Composable LazyItemScope.() -> Unit = {
        ItemRow(ErrorStateRowLambda(onClick))
}
