/*
 * Wraps ProcessingImageRowLambda in ItemRow for a lazy list; the forwarded source must be a
 * DrawableSource.
 */
package app.flip.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ProcessingImageItemLambda(
    source: FlipSource,
    onClick: Function0<Unit>
): @Composable LazyItemScope.() -> Unit = {
        ItemRow(ProcessingImageRowLambda(source, onClick))
}
