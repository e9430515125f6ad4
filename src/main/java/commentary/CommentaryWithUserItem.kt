/*
 * Builds the item content for a lazy list, one index at a time, showing each commentary entry with
 * LikeItem. The signed-in user's uid is read from FlipboardManager on every composition, and the
 * section-link handler is kept by remember for each presenter. An index past the end of the list
 * throws IndexOutOfBoundsException.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.flipboard.data.models.Commentary
import flipboard.service.FlipboardManager
import kotlin.Unit

fun CommentaryWithUserItem(
    comments: List<Commentary>,
    commentItem: CommentItem,
    presenter: CommentaryPresenter
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val commentary = comments[index]
        val currentUserId = FlipboardManager.instance.user.uid
        val onSectionLinkClick = remember(presenter) { SectionLinkHandler(presenter) }
        LikeItem(commentary, currentUserId, onSectionLinkClick)
}
