/*
 * Callable mention handler that forwards each tapped mention to the presenter along with the
 * comment's section links.
 */
package commentary

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention

internal class MentionHandler(
    private val presenter: CommentaryPresenter,
    private val item: Commentary,
) : (Mention) -> Unit {
    fun onMentionClick(mention: Mention) {
        presenter.onMentionSelected(mention, item.sectionLinks)
    }

    override operator fun invoke(p0: Mention) {
        onMentionClick(p0)
    }
}
