package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.LocalContext
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import flipboard.core.R
import flipboard.service.FlipboardManager
import network.WebUrl

/**
 * Item content for LazyListScope.items in the comments list.
 */
internal class CommentaryItemContent(
    private val items: List<Commentary>,
    private val showAuthor: Boolean,
    private val presenter: CommentaryPresenter,
    private val onAuthorClick: (CommentAuthorInfo, Boolean) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    @OptIn(InternalComposeApi::class)
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(page: LazyItemScope, index: Int, composer: Composer, varChanged: Int) {
        // Bits 6 describe page and bits 0x30 describe index; a zero field means the caller gave no
        // stability info, so it is computed here.
        var dirty = varChanged
        if ((varChanged and 6) == 0) {
            // 4 marks page as changed, 2 as unchanged.
            dirty = varChanged or (if (composer.changed(page)) 4 else 2)
        }
        if ((varChanged and 0x30) == 0) {
            // 32 marks index as changed, 16 as unchanged.
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 0x93 masks bit 1, the page "changed" bit 2 and the index bits 0x90; 146 means both
        // inputs are unchanged, so the body may be skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws when index is outside items; the lazy list only asks for indices it was
            // given.
            val item = items[index]
            composer.startReplaceGroup(943595478)
            composer.startReplaceGroup(1849434622)
            // Remembered once per item slot, so later toggles survive recomposition instead of
            // being reread from the view model.
            var likedState = composer.rememberedValue()
            if (likedState == Composer.Empty) {
                // Requires a non-null id; a comment without one throws here.
                likedState = mutableStateOf(presenter.viewModel.isLiked(item.id!!))
                composer.updateRememberedValue(likedState)
            }
            val isLiked = likedState as MutableState<Boolean>
            composer.endReplaceGroup()

            // Check if service requires federation
            val requiresFederation = item.service == "activity" && !FlipboardManager.instance.user.isFediverseAccountAdded

            // Service icon, looked up with the host of the author's user id
            val serviceIconUrl = FlipboardManager.instance.getServiceIcon(
                item.service,
                item.userId?.let { WebUrl.parse(it)?.host }
            )
            // Only "activity" comments get a local drawable; every other service relies on the
            // icon URL.
            val serviceDrawableId = if (item.service == "activity") R.drawable.ic_service_fediverse else null

            val showFederationPrompt = item.service == "activity" && !FlipboardManager.instance.user.hasFediverseProfile()
            val liked = isLiked.value
            // Reads LocalContext from the composer, so this must run inside composition.
            val listInteractionState = presenter.viewModel.getCommentListState(
                context = composer.consume(LocalContext),
                fullyVisible = false,
                mobileContextItem = item
            )

            // Each callback is rebuilt only when one of its captured inputs changes, so the child
            // sees a stable instance otherwise.
            composer.startReplaceGroup(-1746271574)
            val authorClickChanged = composer.changed(onAuthorClick) or composer.changedInstance(item) or composer.changed(requiresFederation)
            var authorClickAction = composer.rememberedValue()
            if (authorClickChanged || authorClickAction == Composer.Empty) {
                authorClickAction = MentionCallbackAction(onAuthorClick, item, requiresFederation)
                composer.updateRememberedValue(authorClickAction)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1224400529)
            val likeClickChanged = composer.changed(requiresFederation) or composer.changedInstance(presenter) or composer.changedInstance(item)
            var likeClickAction = composer.rememberedValue()
            if (likeClickChanged || likeClickAction == Composer.Empty) {
                likeClickAction = SectionFollowToggleAction(requiresFederation, presenter, item, isLiked)
                composer.updateRememberedValue(likeClickAction)
            }
            composer.endReplaceGroup()

            // The link and mention groups share one key; their fixed call order keeps their slots
            // apart.
            composer.startReplaceGroup(-1633490746)
            val linkClickChanged = composer.changedInstance(item) or composer.changedInstance(presenter)
            var linkClickAction = composer.rememberedValue()
            if (linkClickChanged || linkClickAction == Composer.Empty) {
                linkClickAction = SectionLinkAction(item, presenter)
                composer.updateRememberedValue(linkClickAction)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1633490746)
            val mentionClickChanged = composer.changedInstance(presenter) or composer.changedInstance(item)
            var mentionClickAction = composer.rememberedValue()
            if (mentionClickChanged || mentionClickAction == Composer.Empty) {
                mentionClickAction = MentionHandler(presenter, item)
                composer.updateRememberedValue(mentionClickAction)
            }
            composer.endReplaceGroup()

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
                onAuthorClick = authorClickAction as () -> Unit,
                onLikeClick = likeClickAction as () -> Unit,
                onLinkClicked = linkClickAction as () -> Unit,
                onMentionClick = mentionClickAction as (Mention) -> Unit,
                composable = composer,
                changed = 0,
                changed1 = 0
            )
            // Closes the group opened before likedState; removing it unbalances the slot table.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previously composed content is reused as is.
            composer.skipToGroupEnd()
        }
    }
}
