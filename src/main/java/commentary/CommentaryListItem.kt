/*
 * Builds the item content for a lazy list of commentary, one index at a time, showing each entry
 * with FlipsItem. Its section-link handler is kept by remember until the presenter changes.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.flipboard.data.models.Commentary
import kotlin.Unit

fun CommentaryListItem(
    comments: List<Commentary>,
    presenter: CommentaryPresenter
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val commentary = comments[index]
        val onSectionLinkClick = remember(presenter) { SectionLinkClickHandler(presenter) }
        FlipsItem(commentary, onSectionLinkClick)
}
