/*
 * Builds the lazy-list item for the sheet's context status header. It passes along the item's
 * context item and the commenting flag. It also passes a remembered mention handler, rebuilt when
 * presenter or item changes.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.flipboard.data.models.Mention

/**
 * Header sheet item content.
 */
internal fun HeaderSheetItemContent(
    item: CommentItem,
    sheetContextAllowsCommenting: Boolean,
    presenter: CommentaryPresenter
): @Composable LazyItemScope.() -> Unit = {
            val contextItem = item.contextItem

            val mentionClickAction = remember(presenter, item) {
                { mention: Mention -> onMentionSelected(presenter, item, mention) }
            }

            CommentaryHeaderViews.contextStatusHeader(
                contextItem,
                sheetContextAllowsCommenting,
                mentionClickAction
            )
}

    private fun onMentionSelected(
        presenter: CommentaryPresenter,
        item: CommentItem,
        mention: Mention
    ) {
        // Mentions are resolved against the context item's section links.
        presenter.onMentionSelected(mention, item.contextItem.sectionLinks)
    }
