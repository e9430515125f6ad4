/*
 * Click handler that opens the commentary's first profile link; with no links or no profile link,
 * openSectionLink receives null.
 */
package flipboard.gui

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

internal class SectionLinkFinder(
    private val dialog: MagazineInfoDialog,
    private val commentary: Commentary,
) : () -> Unit {
    override fun invoke() {
        dialog
            .openSectionLink(
                commentary
                    .sectionLinks
                    ?.find(ValidSectionLink::isProfileLink)
            )
    }
}
