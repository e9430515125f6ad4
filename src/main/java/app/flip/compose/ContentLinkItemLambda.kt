/*
 * Wraps ContentLinkItemRowLambda in ItemRow; source is forwarded unchecked, so it must suit that
 * row's cast.
 */
package app.flip.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ContentLinkItemLambda(
    source: FlipSource,
    onClick: Function0<Unit>
): @Composable LazyItemScope.() -> Unit = {
        ItemRow(ContentLinkItemRowLambda(source, onClick))
}
