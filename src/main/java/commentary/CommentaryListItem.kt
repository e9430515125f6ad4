package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.flipboard.data.models.Commentary
import kotlin.Unit

/**
 * Lazy-list row that renders the comment at a given index as a flip item.
 */
class CommentaryListItem(
    private val comments: List<Commentary>,
    private val presenter: CommentaryPresenter
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val commentary = comments[index]
        // Keyed on the presenter so the handler instance survives recomposition and only changes
        // with the presenter.
        val onSectionLinkClick = remember(presenter) { SectionLinkClickHandler(presenter) }
        FlipItem(commentary, onSectionLinkClick)
    }
}
