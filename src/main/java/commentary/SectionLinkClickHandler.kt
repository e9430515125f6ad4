/*
 * Passes a clicked section link on to the presenter's onSectionLinkClicked.
 */
package commentary

import com.flipboard.data.models.ValidSectionLink
import kotlin.Unit

internal class SectionLinkClickHandler(
    private val presenter: CommentaryPresenter
) : (ValidSectionLink) -> Unit {

    override fun invoke(link: ValidSectionLink) {
        presenter.onSectionLinkClicked(link)
    }
}
