package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Sticky header content.
 */
internal fun StickyHeaderContent(
    item: CommentItem
): @Composable LazyItemScope.(Int) -> Unit = { _: Int ->
            // Only the context item is read; page and index are not used.
            CommentaryHeaderViews.contextItemHeader(
                contextItem = item.contextItem
            )
}
