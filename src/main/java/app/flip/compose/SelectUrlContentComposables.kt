/*
 * Holds one composable lambda that draws the browser URL placeholder string at 16sp, with a 20sp
 * line height.
 */
package app.flip.compose

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import flipboard.core.R

/**
 * Compose content components for SelectUrlContentScreen.
 */
internal object SelectUrlContentComposables {

    /**
     * The lambda is built once, but the string is looked up again on each composition.
     */
    val urlPlaceholderContent: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.flip_compose_browser_url_placeholder_text),
                style = TextStyle(
                    fontSize = 16.sp,
                    lineHeight = 20.sp,
                ),
            )
        }
}
