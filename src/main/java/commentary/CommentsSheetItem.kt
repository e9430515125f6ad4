/*
 * Produces lazy list content that shows the comments header with the node's comment count.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.Unit

internal fun CommentsSheetItem(
    commentNode: CommentNode
): @Composable LazyItemScope.() -> Unit = {
        CommentsHeader(commentNode.commentCount)
}
