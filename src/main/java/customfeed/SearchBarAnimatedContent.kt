package customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import components.flIconButtonVector
import com.flipboard.ui.core.R

fun SearchBarAnimatedContent(
    onClick: () -> Unit
): @Composable (AnimatedVisibilityScope) -> Unit = { animatedVisibilityScope ->
        /**
         * Content for an animated visibility block; the scope is not used, and clicks are forwarded to
         * the stored callback.
         */
        flIconButtonVector(
            icon = Q.b_2.a(O.a_2.b_2.a),
            onIconButtonClicked = { onClick() },
            tintColor = colorResource(R.color.text_primary),
        )
}
