/*
 * Builds the comment sheet's header item, which shows the flip attribution with its caption
 * through CommentaryHeaderViews.flipAttributionWithCaption. The view state comes from the item and
 * the view model, with the list state requested fully visible and with no context item. Each click
 * callback is a remembered lambda that delegates to one of the private helpers below. Those
 * helpers route author taps to the optional onAuthorClick callback, and route link and mention
 * taps to the presenter using the attribution's section links.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.flipboard.data.models.Mention
import flipboard.core.R
import app.feed.data.findAuthorSectionLink
import app.feed.data.findMagazineSectionLink

/**
 * Header sheet content.
 */
internal fun HeaderSheetContent(
    attribution: FlipAttribution,
    item: CommentItem,
    sheetMobileContextAllowsCommenting: Boolean,
    presenter: CommentaryPresenter,
    onAuthorClick: ((CommentAuthorInfo, Boolean) -> Unit)?
): @Composable LazyItemScope.() -> Unit = {
            val flipAttribution = attribution
            val authorId = item.socialId
            val serviceIconVisible = item.service == "activity"

            val serviceDrawableId = if (serviceIconVisible) R.drawable.ic_service_fediverse else null
            val showAuthorBackground = item.allowCommenting
            val isLiked = item.userIsMissingFederation
            val listInteractionState = presenter.viewModel.getCommentListState(LocalContext.current, true, null)

            val authorClickAction = remember(onAuthorClick, attribution, item) {
                {
                    // The remembered lambda captures the attribution and item current for its
                    // keys. It is rebuilt when onAuthorClick, attribution or item changes.
                    notifyMentionSelected(onAuthorClick, attribution, item)
                }
            }

            val linkClickAction = remember(attribution, presenter) {
                {
                    // The first link button targets the author's section.
                    openFirstSectionLink(attribution, presenter)
                }
            }

            val link2ClickAction = remember(attribution, presenter) {
                {
                    // The second link button targets the magazine section instead of the author's.
                    openSecondSectionLink(attribution, presenter)
                }
            }

            val mentionClickAction = remember(presenter, attribution) {
                { mention: Mention -> onMentionWithSection(presenter, attribution, mention) }
            }

            CommentaryHeaderViews.flipAttributionWithCaption(
                attribution = flipAttribution,
                authorId = authorId,
                serviceIconDrawableId = serviceDrawableId,
                showAuthor = sheetMobileContextAllowsCommenting,
                showAuthorBackground = showAuthorBackground,
                isLiked = isLiked,
                listInteractionState = listInteractionState,
                onAuthorClick = authorClickAction,
                onLinkClicked = linkClickAction,
                onLink2Clicked = link2ClickAction,
                onMentionClick = mentionClickAction
            )
}

        /**
         * Does nothing when onAuthorClick is null. Otherwise it reports the attribution's author
         * together with item.userIsMissingFederation as the federation flag.
         */
        private fun notifyMentionSelected(
            onAuthorClick: ((CommentAuthorInfo, Boolean) -> Unit)?,
            attribution: FlipAttribution,
            item: CommentItem,
        ) {
            onAuthorClick?.invoke(
                CommentAuthorInfo.FromAttribution(attribution),
                item.userIsMissingFederation,
            )
        }

        /**
         * Nothing happens when attribution.sectionLinks is null or findAuthorSectionLink finds no
         * match.
         */
        private fun openFirstSectionLink(
            attribution: FlipAttribution,
            presenter: CommentaryPresenter
        ) {
            attribution.sectionLinks?.let { links ->
                val authorSectionLink = links.findAuthorSectionLink()
                authorSectionLink?.let { presenter.onSectionLinkClicked(it) }
            }
        }

        /**
         * Nothing happens when attribution.sectionLinks is null or findMagazineSectionLink finds
         * no match.
         */
        private fun openSecondSectionLink(
            attribution: FlipAttribution,
            presenter: CommentaryPresenter
        ) {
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
            // The section links may be null, and they are passed on as they are.
            presenter.onMentionSelected(mention, attribution.sectionLinks)
        }
