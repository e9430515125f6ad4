/*
 * Row content showing UploadedImage; source must be a DrawableSource, otherwise the cast throws
 * ClassCastException during composition.
 */
package app.flip.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal fun ProcessingImageRowLambda(
    source: FlipSource,
    onClick: Function0<Unit>
): @Composable RowScope.() -> Unit = {
        UploadedImage(source as FlipSource.DrawableSource, onClick)
}
