package app.flip.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R
import components.flIconButtonVector

/**
 * Animated top bar icon button that calls [onClick] when pressed.
 */
internal fun TopBarVisibilityLambda(onClick: () -> Unit): @Composable AnimatedVisibilityScope.() -> Unit = {
        // The icon vector is resolved on each invocation and is not remembered between calls.
        val icon = Icons.Filled.Close
        val tint = colorResource(R.color.text_primary)
       // Tooltip, size, activated and modifier keep their defaults.
       flIconButtonVector(
            icon = icon,
            onIconButtonClicked = onClick,
            tintColor = tint
        )
}
