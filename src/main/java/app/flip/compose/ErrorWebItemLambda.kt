/*
 * Wraps ErrorWebRowLambda in ItemRow; the forwarded source must be a DomainSource for that row.
 */
package app.flip.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ErrorWebItemLambda(
    source: FlipSource,
    onClick: Function0<Unit>
): @Composable LazyItemScope.() -> Unit = {
        ItemRow(ErrorWebRowLambda(source, onClick))
}
