/*
 * Row content rendering ExistingStatus; source must be an ImageSource, otherwise the cast throws
 * ClassCastException when composing.
 */
package app.flip.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal fun ContentLinkItemRowLambda(
    source: FlipSource,
    onClick: Function0<Unit>
): @Composable RowScope.() -> Unit = {
        ExistingStatus(source as FlipSource.ImageSource, onClick)
}
