/*
 * Builds the lazy-list item lambda for one comment: it reads the comment at the given index and
 * works out its federation flags and service icon. It then wraps the click behaviour in remembered
 * action objects and hands everything to CommentItemViews.commentaryItem. The like state lives in
 * a Compose MutableState that this lambda creates and SectionFollowToggleAction later flips, so
 * the shown like updates without re-reading the view model. Every comment must have a non-null id,
 * or the !! throws a NullPointerException.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import flipboard.core.R
import flipboard.service.FlipboardManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Item content for LazyListScope.items in the comments list.
 */
internal fun CommentaryItemContent(
    items: List<Commentary>,
    showAuthor: Boolean,
    presenter: CommentaryPresenter,
    onAuthorClick: (CommentAuthorInfo, Boolean) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
            val item = items[index]
            val isLiked: MutableState<Boolean> = remember {
                // The initial like value is read from the view model only when this remembered
                // state is first created. After that, only the like toggle changes it.
                mutableStateOf(presenter.viewModel.isLiked(item.id!!))
            }
            // Check if service requires federation
            val requiresFederation = item.service == "activity" && !FlipboardManager.instance.user.isFediverseAccountAdded

            // Service icon, looked up with the host of the author's user id
            val serviceIconUrl = FlipboardManager.instance.getServiceIcon(
                item.service,
                item.userId?.let { it.toHttpUrlOrNull()?.host }
            )
            val serviceDrawableId = if (item.service == "activity") R.drawable.ic_service_fediverse else null

            val showFederationPrompt = item.service == "activity" && !FlipboardManager.instance.user.hasFediverseProfile()
            val liked = isLiked.value
            // Reads LocalContext, so this must run inside composition.
            val listInteractionState = presenter.viewModel.getCommentListState(
                context = LocalContext.current,
                fullyVisible = false,
                mobileContextItem = item
            )

            val authorClickAction = remember(onAuthorClick, item, requiresFederation) {
                // The action is rebuilt only when one of these keys changes. Otherwise the same
                // object is reused across recompositions.
                MentionCallbackAction(onAuthorClick, item, requiresFederation)
            }

            val likeClickAction = remember(requiresFederation, presenter, item) {
                // It receives the same isLiked state object, so a toggle writes the value read
                // above and triggers recomposition.
                SectionFollowToggleAction(requiresFederation, presenter, item, isLiked)
            }

            val linkClickAction = remember(item, presenter) {
                // Opens this comment's author section link, if it has one.
                SectionLinkAction(item, presenter)
            }

            val mentionClickAction = remember(presenter, item) {
                // Forwards mention taps together with this comment's section links.
                MentionHandler(presenter, item)
            }

            CommentItemViews.commentaryItem(
                item = item,
                serviceIconUrl = serviceIconUrl,
                serviceDrawableId = serviceDrawableId,
                showAuthor = showAuthor,
                requiresFederation = requiresFederation,
                federationIconVisible = showFederationPrompt,
                federationIconEnabled = requiresFederation,
                isLiked = liked,
                listInteractionState = listInteractionState,
                onAuthorClick = authorClickAction,
                onLikeClick = likeClickAction,
                onLinkClicked = linkClickAction,
                onMentionClick = mentionClickAction
            )
}
