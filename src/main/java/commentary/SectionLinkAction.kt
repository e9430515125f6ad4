/*
 * Opens a comment's author section link through the presenter. It does nothing when the comment
 * has no section links or none of them belongs to the author.
 */
package commentary

import com.flipboard.data.models.Commentary
import app.feed.data.findAuthorSectionLink

internal class SectionLinkAction(
    private val item: Commentary,
    private val presenter: CommentaryPresenter,
) : () -> Unit {
    fun openSectionLink() {
        item.sectionLinks?.let { links ->
            val authorSectionLink = links.findAuthorSectionLink()
            authorSectionLink?.let { presenter.onSectionLinkClicked(it) }
        }
    }

    override operator fun invoke() {
        openSectionLink()
    }
}
