/*
 * Defines a reusable check-mark badge as a composable lambda with an AnimatedVisibilityScope
 * receiver, so it can be passed directly as animated-visibility content.
 */
package customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import flipboard.core.R

/**
 * Badge content shown inside an animated visibility block of a custom feed item.
 */
object ComposableSingletonsHolder {
    /**
     * Draws a 24 dp square with the brand red background and a 1 dp white border, and centres its
     * child.
     */
    val content: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(colorResource(R.color.brand_red))
                .border(BorderStroke(1.dp, Color.White)),
            contentAlignment = Alignment.Center
        ) {
            // The icon fills the box less 4 dp of padding on each side, which leaves a 16 dp white
            // check. It has no content description, so it is treated as decorative.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                tint = Color.White
            )
        }
    }
}
