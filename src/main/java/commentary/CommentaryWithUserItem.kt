package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.flipboard.data.models.Commentary
import kotlin.Unit

/**
 * Lazy-list row that renders a like at a given index, passing the current user's id so it can be
 * recognised.
 */
class CommentaryWithUserItem(
    private val comments: List<Commentary>,
    private val commentItem: CommentItem,
    private val presenter: CommentaryPresenter
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val commentary = comments[index]
        val currentUserId = commentItem.currentUserId
        // Remembered per presenter so recomposition reuses the same click handler.
        val onSectionLinkClick = remember(presenter) { SectionLinkHandler(presenter) }
        LikeItem(commentary, currentUserId, onSectionLinkClick)
    }
}
