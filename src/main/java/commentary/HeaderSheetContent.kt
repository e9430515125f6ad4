package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.LocalContext
import com.flipboard.data.models.Mention
import flipboard.core.R
import app.feed.data.findAuthorSectionLink
import app.feed.data.findMagazineSectionLink

/**
 * Header sheet content.
 */
internal class HeaderSheetContent(
    private val attribution: FlipAttribution,
    private val item: CommentItem,
    private val sheetMobileContextAllowsCommenting: Boolean,
    private val presenter: CommentaryPresenter,
    private val onAuthorClick: ((CommentAuthorInfo, Boolean) -> Unit)?
) : (LazyItemScope, Composer, Int) -> Unit {

    /**
     * Helpers used by the remembered click lambdas below.
     */
    companion object {
        private fun notifyMentionSelected(
            onAuthorClick: ((CommentAuthorInfo, Boolean) -> Unit)?,
            attribution: FlipAttribution,
            item: CommentItem,
        ) {
            // A null onAuthorClick makes the author click do nothing.
            onAuthorClick?.invoke(
                CommentAuthorInfo.FromAttribution(attribution),
                item.userIsMissingFederation,
            )
        }

        private fun openFirstSectionLink(
            attribution: FlipAttribution,
            presenter: CommentaryPresenter
        ) {
            // Does nothing when there are no section links or no author link.
            attribution.sectionLinks?.let { links ->
                val authorSectionLink = links.findAuthorSectionLink()
                authorSectionLink?.let { presenter.onSectionLinkClicked(it) }
            }
        }

        private fun openSecondSectionLink(
            attribution: FlipAttribution,
            presenter: CommentaryPresenter
        ) {
            // Does nothing when there are no section links or no magazine link.
            attribution.sectionLinks?.let { links ->
                val magazineSectionLink = links.findMagazineSectionLink()
                magazineSectionLink?.let { presenter.onSectionLinkClicked(it) }
            }
        }

        private fun onMentionWithSection(
            presenter: CommentaryPresenter,
            attribution: FlipAttribution,
            mention: Mention
        ) {
            presenter.onMentionSelected(mention, attribution.sectionLinks)
        }
    }

    @OptIn(InternalComposeApi::class)
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(page: LazyItemScope, composer: Composer, varChanged: Int) {
        // Bit 16 set with bit 1 clear means the inputs are unchanged; skip while the composer
        // allows it.
        if ((varChanged and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2136916802,
                    varChanged,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.headerSheetContent.<anonymous>.<anonymous> (CommentaryPresenter.kt:439)"
                )
            }
            val flipAttribution = attribution
            val authorId = item.socialId
            // Only the "activity" service gets the local fediverse drawable.
            val serviceIconVisible = item.service == "activity"

            val serviceDrawableId = if (serviceIconVisible) R.drawable.ic_service_fediverse else null
            val showAuthorBackground = item.allowCommenting
            val isLiked = item.userIsMissingFederation
            // Reads LocalContext, so this must run in composition; fullyVisible is true and there
            // is no mobile context item.
            val listInteractionState = presenter.viewModel.getCommentListState(composer.consume(LocalContext), true, null)

            // Each click lambda is rebuilt only when its captured inputs change, giving the child
            // stable instances between recompositions.
            composer.startReplaceGroup(-1746271574)
            val authorClickChanged = composer.changed(onAuthorClick) or composer.changedInstance(attribution) or composer.changedInstance(item)
            var authorClickAction = composer.rememberedValue()
            if (authorClickChanged || authorClickAction == Composer.Empty) {
                authorClickAction = {
                    notifyMentionSelected(onAuthorClick, attribution, item)
                }
                composer.updateRememberedValue(authorClickAction)
            }
            composer.endReplaceGroup()

            // The two link groups and the mention group share one key; their fixed call order
            // keeps their slots apart.
            composer.startReplaceGroup(-1633490746)
            val linkClickChanged = composer.changedInstance(attribution) or composer.changedInstance(presenter)
            var linkClickAction = composer.rememberedValue()
            if (linkClickChanged || linkClickAction == Composer.Empty) {
                linkClickAction = {
                    openFirstSectionLink(attribution, presenter)
                }
                composer.updateRememberedValue(linkClickAction)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1633490746)
            val link2ClickChanged = composer.changedInstance(attribution) or composer.changedInstance(presenter)
            var link2ClickAction = composer.rememberedValue()
            if (link2ClickChanged || link2ClickAction == Composer.Empty) {
                // Opens the magazine link, while the first link opens the author link.
                link2ClickAction = {
                    openSecondSectionLink(attribution, presenter)
                }
                composer.updateRememberedValue(link2ClickAction)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1633490746)
            val mentionClickChanged = composer.changedInstance(presenter) or composer.changedInstance(attribution)
            var mentionClickAction = composer.rememberedValue()
            if (mentionClickChanged || mentionClickAction == Composer.Empty) {
                mentionClickAction = { mention: Mention -> onMentionWithSection(presenter, attribution, mention) }
                composer.updateRememberedValue(mentionClickAction)
            }
            composer.endReplaceGroup()

            CommentaryHeaderViews.flipAttributionWithCaption(
                attribution = flipAttribution,
                authorId = authorId,
                serviceIconDrawableId = serviceDrawableId,
                showAuthor = sheetMobileContextAllowsCommenting,
                showAuthorBackground = showAuthorBackground,
                isLiked = isLiked,
                listInteractionState = listInteractionState,
                onAuthorClick = authorClickAction as () -> Unit,
                onLinkClicked = linkClickAction as () -> Unit,
                onLink2Clicked = link2ClickAction as () -> Unit,
                onMentionClick = mentionClickAction as (Mention) -> Unit,
                composable = composer,
                changed = 0,
                changed1 = 0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
