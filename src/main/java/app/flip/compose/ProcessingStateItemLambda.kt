/*
 * Lazy-list item wrapping ProcessingStateRowLambda in ItemRow, passing onClick through unchanged.
 */
package app.flip.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ProcessingStateItemLambda(onClick: () -> Unit): @Composable LazyItemScope.() -> Unit = {
        ItemRow(ProcessingStateRowLambda(onClick))
}
