/*
 * Builds the animated reply button: a send floating action button in the brand_red colour. Its
 * click reports the reply target and the disabled flag to onSelect.
 */
package commentary

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import flipboard.core.R
import kotlin.Unit

/**
 * The click still fires while the item is disabled, and onSelect receives the isDisabled flag to
 * decide what to do. It gets null author info when replyTarget is null, and otherwise a Reply
 * wrapping the target.
 */
internal fun ReplyButtonContent(
    commentItem: CommentItem,
    onSelect: (CommentAuthorInfo?, Boolean) -> Unit
): @Composable AnimatedVisibilityScope.() -> Unit = {
        // Dimmed while the item is disabled
        val backgroundColor = colorResource(R.color.brand_red)
            .copy(alpha = if (commentItem.isDisabled) 0.38f else 1.0f)
        FloatingActionButton(
            onClick = {
                val target = commentItem.replyTarget
                onSelect(if (target != null) CommentAuthorInfo.Reply(target) else null, commentItem.isDisabled)
            },
            backgroundColor = backgroundColor,
        ) {
            Icon(Icons.Filled.Send, contentDescription = null)
        }
}
