/*
 * Returns the content for an animated visibility block: a close icon button tinted with the
 * primary text colour, whose tap forwards to the onClick given when the content was built.
 */
package customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import components.flIconButtonVector
import com.flipboard.ui.core.R

fun SearchBarAnimatedContent(
    onClick: () -> Unit
): @Composable (AnimatedVisibilityScope) -> Unit = { animatedVisibilityScope ->
        flIconButtonVector(
            icon = Icons.Filled.Close,
            onIconButtonClicked = { onClick() },
            tintColor = colorResource(R.color.text_primary),
        )
}
