package flipboard.gui

import C.c_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.flipboard.data.models.Commentary
import flipboard.model.Author
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink

/**
 * Header row for the magazine author. Child rows are shown only when there are no commentaries.
 */
internal class AuthorHeaderItem(
    private val author: Author,
    private val commentaries: List<Commentary>,
    private val dialog: MagazineInfoDialog
) : (c_2, Composer, Int) -> Unit {
    override fun invoke(
        item: c_2,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped only when Compose reports unchanged inputs and the composer is
        // skipping.
        if ((changed and 0x11) != 16 || !composer.skipping) {
            if (isTraceInProgress())  {
                traceEventStart(
                    -1698390748,
                    changed,
                    -1,
                    "flipboard.gui.MagazineInfoDialog.dialogContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> ".plus("(MagazineInfoDialog.kt:227)"),
                )
            }
            val name = author.authorDisplayName
            // Stays null when the author has no image, so the item is drawn without a picture URL.
            val imageUrl = author.authorImage?.run { largestAvailableUrl }
            val showChildren = commentaries.isEmpty()
            composer.startReplaceGroup(5004770)
            // Cached per dialog instance. It opens the section's profile link, which may be null
            // when the section has none.
            val onClick = composer.cache<() -> Unit>(composer.changedInstance(dialog)) {
                {
                    dialog.forwardOpenSectionLink(
                        dialog
                            .sectionOf(dialog)
                            .sectionInfo()
                            .profileSectionLink
                            ?.run(FeedSectionLink::toValidSectionLink)
                    )
                }
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1849434622)
            // The key is false, so this no-op lambda is created once and then reused on every
            // recomposition.
            val onRemoveContributor = composer.cache<() -> Unit>(false) { {} }
            composer.endReplaceGroup()
            showContributorItem(
                name = name,
                collectedBy = null,
                imageUrl = imageUrl,
                isBlocked = false,
                enableContributorActions = true,
                showChildren = showChildren,
                withFollowRequestSent = true,
                onClick = onClick,
                onRemoveContributor = onRemoveContributor,
                composer = composer,
                changed = 102263856,
                default = 0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
        else {
            composer.skipToGroupEnd()
        }
    }
}
