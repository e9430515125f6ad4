/*
 * Builds a lazy-list item lambda that shows the author as a contributor row. Its click handler is
 * remembered with the dialog as key, so a new dialog yields a new handler. Child items are shown
 * only when there are no commentaries.
 */
package flipboard.gui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.flipboard.data.models.Commentary
import flipboard.model.Author
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink

/**
 * The author's name, the image URL and the child flag are computed again on every composition from
 * the arguments captured here. The image URL is null when the author has no image.
 */
internal fun AuthorHeaderItem(
    author: Author,
    commentaries: List<Commentary>,
    dialog: MagazineInfoDialog
): @Composable LazyItemScope.() -> Unit = {
            val name = author.authorDisplayName
            val imageUrl = author.authorImage?.run { largestAvailableUrl }
            val showChildren = commentaries.isEmpty()
            val onClick = remember<() -> Unit>(dialog) {
                {
                    // The section's profile link is converted when it exists; if it is null,
                    // openSectionLink receives null.
                    dialog.openSectionLink(
                        dialog
                            .section
                            .sectionInfo()
                            .profileSectionLink
                            ?.run(FeedSectionLink::toValidSectionLink)
                    )
                }
            }
            // There is no key, so this no-op lambda is created once and then reused on every
            // recomposition.
            val onRemoveContributor = remember<() -> Unit> { {} }
            showContributorItem(
                name = name,
                collectedBy = null,
                imageUrl = imageUrl,
                isBlocked = false,
                enableContributorActions = true,
                showChildren = showChildren,
                withFollowRequestSent = true,
                onClick = onClick,
                onRemoveContributor = onRemoveContributor
            )
}
