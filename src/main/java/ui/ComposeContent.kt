/*
 * Wraps Compose content in a Material theme built from four app color resources and a body text
 * style tinted with the text color, then lays the content out in a Box that carries the caller's
 * modifier.
 */
package ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import app.typography.Typography

/**
 * Root of the app's Compose content in views and dialogs: the Material theme in the app's colors
 * (light or dark following the system) and the app's body text style.
 */
@Composable
fun ComposeContent(
    modifier: Modifier = Modifier,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val primary = colorResource(flipboard.core.R.color.brand_red)
    val background = colorResource(com.flipboard.ui.core.R.color.surface_primary)
    val surface = colorResource(com.flipboard.ui.core.R.color.surface_secondary)
    val onSurface = colorResource(com.flipboard.ui.core.R.color.text_primary)
    // The same four resource colors go into either palette; darkTheme only picks darkColors or
    // lightColors, so slots not set here, such as secondary and error, take that mode's Material
    // defaults.
    val colors = if (darkTheme) {
        darkColors(primary = primary, background = background, surface = surface, onBackground = onSurface, onSurface = onSurface)
    } else {
        lightColors(primary = primary, background = background, surface = surface, onBackground = onSurface, onSurface = onSurface)
    }
    MaterialTheme(colors = colors) {
        // Copying the style with onSurface makes that the default color of any Text inside
        // content.
        ProvideTextStyle(Typography.TextStyles.bodyText.copy(color = onSurface)) {
            Box(modifier = modifier) {
                content()
            }
        }
    }
}
