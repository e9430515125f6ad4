/*
 * Turns feed action-bar taps into concrete actions. createActionDispatcher wraps a set of provider
 * lambdas into one callback, and performAction picks a handler from the ActionType and two flags,
 * calling only the providers that handler needs. Each handler takes the activity, section, navFrom
 * and promotion flag from SectionNavParams and passes them on to SocialActionHelper,
 * FeedItemActions, ItemActionSheet or the share repository. The comment, reshare, like and
 * overflow-menu handlers do nothing when SectionNavParams has no section. The object keeps no
 * state of its own.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import app.ads2.HelpshiftHelper
import app.feed.text.UiUtils
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.share.ShareRepository
import dialog.AlertDialogBuilder
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.util.SocialActionHelper
import kotlinx.coroutines.launch
import app.math.observeOnMain
import app.math.subscribeOnIo
import locator.ServiceLocator
import app.rx.ApiSubscriber
import flipboard.util.FeedItemActions

object FeedActionsHandler {

    /**
     * Fetches the share for the social activity id on an IO thread and observes on the main
     * thread. The boost toast is shown only if that request completes. The fetched value itself
     * goes to a plain ApiSubscriber.
     */
    fun boostOnMastodon(context: SectionNavParams, info: FeedItemHolder) {
        val item = info.item
        // Boost the flip attribution item when the item has one
        val flipAttribution = item.flipAttributionItem ?: item
        val socialActivityId = flipAttribution.socialActivityId
        FlipboardManager.instance.contentService.apiClient()
            .getShare(socialActivityId)
            .subscribeOnIo()
            .observeOnMain()
            .doOnComplete { showMastodonBoostAlert(info, context) }
            .subscribe(ApiSubscriber())
    }

    /**
     * Negative-button handler of the like dialog. Only an Activity context can open the help
     * section, so with any other context the tap does nothing. The dialog and which arguments are
     * not read.
     */
    private fun onLikeFederationClick(context: Context?, dialog: DialogInterface, which: Int) {
        (context as? Activity)?.also {
            HelpshiftHelper.showSection(it, "1645")
        }
    }
    /**
     * Negative-button handler of the comment dialog, and it behaves the same as the like handler.
     */
    private fun onCommentFederationClick(context: Context?, dialog: DialogInterface, which: Int) {
        (context as? Activity)?.also {
            HelpshiftHelper.showSection(it, "1645")
        }
    }

    /**
     * The config is looked up by the item's own service, not the flip attribution. When that
     * config gives no past-tense title, no toast is shown.
     */
    private fun showMastodonBoostAlert(holder: FeedItemHolder, navParams: SectionNavParams) {
        val service =
            FlipboardManager.instance.getConfigService(holder.item.service)
        val alertTitle = service.pastTenseShareAlertTitle()
        if (alertTitle != null) {
            UiUtils.showShortToast(navParams.flipboardActivity, alertTitle)
        }
    }

    /**
     * Chooses the path by FlipInfo subclass. A feed item opens through SocialActionHelper and uses
     * "flipboard" as the service id when none is given. A section is followed as an author
     * section, and a URL opens after login. Only the item case passes topicName on.
     */
    @JvmStatic
    fun openFlip(context: SectionNavParams, info: FlipInfo) {
        when (info) {
            is FlipInfo.FeedItemInfo ->
                SocialActionHelper.openItem(
                    context.flipboardActivity,
                    info.externalServiceId ?: "flipboard",
                    context.section,
                    info.item,
                    context.navFrom,
                    info.topicName,
                    context.isNavFromItemPromoted
                )

            is FlipInfo.SectionInfo ->
                SocialActionHelper.followAuthorSection(context.flipboardActivity, info.section, context.navFrom)

            is FlipInfo.UrlInfo ->
                SocialActionHelper.openUrlWithLogin(context.flipboardActivity, info.url, context.section, context.navFrom)
        }
    }

    /**
     * The providers are stored and only called when the callback runs. Each action therefore sees
     * values as they are at tap time.
     */
    fun createActionDispatcher(
        provideContext: () -> SectionNavParams,
        provideLikeInfo: () -> ViewTarget,
        provideCommentInfo: () -> CommentsOptions,
        provideFlipInfo: () -> FlipInfo,
        provideShareInfo: () -> NavTarget,
        provideExternalRepostInfo: () -> FlipInfo,
        provideMastodonBoostInfo: () -> FeedItemHolder,
    ): (ActionType, Boolean, Boolean) -> Unit = { actionType, shouldPerformFeedAction, isActionActive ->
        performAction(provideLikeInfo,
            provideContext,
            provideCommentInfo,
            provideFlipInfo,
            provideShareInfo,
            provideExternalRepostInfo,
            provideMastodonBoostInfo,
            actionType,
            shouldPerformFeedAction,
            isActionActive)
    }

    private fun performAction(
        provideLikeInfo: () -> ViewTarget,
        provideContext: () -> SectionNavParams,
        provideCommentInfo: () -> CommentsOptions,
        provideFlipInfo: () -> FlipInfo,
        provideShareInfo: () -> NavTarget,
        provideExternalRepostInfo: () -> FlipInfo,
        provideMastodonBoostInfo: () -> FeedItemHolder,
        actionType: ActionType,
        shouldPerformFeedAction: Boolean,
        isActionActive: Boolean,
    ) {
        when (actionType) {
            ActionType.COMMENT -> commentOnItem(provideContext(), provideCommentInfo())
            ActionType.FLIP -> {
                // With a feed action requested, the item is reshared using the comment info.
                // Otherwise the flip info goes through openFlip.
                if (shouldPerformFeedAction) {
                    reshareItem(provideContext(), provideCommentInfo())
                } else {
                    openFlip(provideContext(), provideFlipInfo())
                }
            }

            ActionType.LIKE -> {
                // Order matters here, because an active like on the "activity" service shows the
                // education dialog even if shouldPerformFeedAction is set. For example,
                // isActionActive=false with shouldPerformFeedAction=true gives likeItem, while
                // both false gives likeSection.
                when {
                    isActionActive && provideLikeInfo().service == "activity" -> showLikeFederationDialog(provideContext().flipboardActivity)
                    shouldPerformFeedAction -> likeItem(provideContext(), provideCommentInfo())
                    else -> likeSection(provideContext(), provideLikeInfo())
                }
            }

            ActionType.MASTODON_BOOST -> {
                boostOnMastodon(provideContext(), provideMastodonBoostInfo())
            }

            // External repost reuses openFlip, but takes its FlipInfo from its own provider.
            ActionType.EXTERNAL_REPOST -> {
                openFlip(provideContext(), provideExternalRepostInfo())
            }

            ActionType.SHARE -> {
                share(provideContext(), provideShareInfo())
            }
        }

    }

    /**
     * The get-started button routes to onLikeFederationClick. The OK button has no listener of its
     * own.
     */
    fun showLikeFederationDialog(context: Context) {
        val dialogBuilder = AlertDialogBuilder(context)
        dialogBuilder.setTitle(R.string.federation_edu_action_like_for_unfederated_users_title)
        dialogBuilder.setMessage(R.string.federation_edu_action_like_for_unfederated_users_message)
        dialogBuilder.setNegativeButton(
            R.string.profile_view_get_started_button_title
        ) { dialog, which ->
            onLikeFederationClick(context, dialog, which)
        }
        dialogBuilder.setPositiveButton(R.string.ok_button, null)

        dialogBuilder.show()
    }

    /**
     * Same layout as the like dialog, with the comment texts and the comment click handler.
     */
    fun showCommentFederationDialog(context: Context) {
        val dialogBuilder = AlertDialogBuilder(context)
        dialogBuilder.setTitle(R.string.federation_edu_action_comment_for_unfederated_users_title)
        dialogBuilder.setMessage(R.string.federation_edu_action_comment_for_unfederated_users_message)
        dialogBuilder.setNegativeButton(
            R.string.profile_view_get_started_button_title
        ) { dialog, which ->
            onCommentFederationClick(context, dialog, which)
        }
        dialogBuilder.setPositiveButton(R.string.ok_button, null)
        dialogBuilder.show()
    }

    /**
     * Shows the overflow menu for a feed item, anchored at info.anchorView. The like, flip and
     * share entries follow the config flags. Without a section nothing is shown.
     */
    @JvmStatic
    fun openSection(context: SectionNavParams, info: ActionBarConfig) {
        when (info) {
            is ActionBarConfig.FeedItemActionBarConfig -> {
                context.section?.also {
                    ItemActionSheet.showOverflowMenu(
                        context.flipboardActivity,
                        info.anchorView,
                        info.item,
                        it,
                        info.showLike,
                        info.showFlip,
                        info.showShare,
                        context.isScrolling,
                        context.isNavFromItemPromoted
                    )
                }
            }
        }
    }

    @JvmStatic
    fun commentOnItem(context: SectionNavParams, info: CommentsOptions) {
        // The when has no else branch, so FeedItemCommentsOptions is the only case it can take.
        val item = when (info) {
            is CommentsOptions.FeedItemCommentsOptions -> info.item
        }
        // A missing section skips the comment. The caption and magazine flags come from the
        // options.
        context.section?.also {
            FeedItemActions.comment(context.flipboardActivity,
                it,
                item,
                context.navFrom,
                info.expandCaptionOnOpen,
                info.isMagazineSectionComments)
        }
    }

    /**
     * Works like commentOnItem but without the caption flag. It is reached from the FLIP branch
     * when a feed action is requested.
     */
    fun reshareItem(context: SectionNavParams, info: CommentsOptions) {
        val item = when (info) {
            is CommentsOptions.FeedItemCommentsOptions -> info.item
        }
        context.section?.also {
            FeedItemActions.reshare(context.flipboardActivity, it, item, context.navFrom, info.isMagazineSectionComments)
        }
    }

    /**
     * Reached from the LIKE branch when a feed action is requested and the "activity" dialog case
     * did not match.
     */
    fun likeItem(context: SectionNavParams, info: CommentsOptions) {
        val item = when (info) {
            is CommentsOptions.FeedItemCommentsOptions -> info.item
        }
        context.section?.also {
            FeedItemActions.like(context.flipboardActivity, it, item, context.navFrom, info.isMagazineSectionComments)
        }
    }

    /**
     * Toggles the like through SocialActionHelper, passing the target view and its service string.
     * The check for the "activity" service in performAction runs before this is reached.
     */
    fun likeSection(context: SectionNavParams, info: ViewTarget) {
        val item = when (info) {
            is ViewTarget.FeedItemViewTarget -> info.item
        }
        context.section?.also {
            SocialActionHelper.toggleLike(
                context.flipboardActivity,
                it,
                item,
                context.navFrom,
                info.view,
                info.service,
                context.isNavFromItemPromoted
            )
        }
    }

    /**
     * Builds a launcher from the link and starts the section activity at once.
     */
    fun openSectionLink(context: Context, link: ValidSectionLink, navFrom: String) {
        SectionLauncher.Factory.fromLink(link)
            .startSectionActivity(context, navFrom)
    }

    @JvmStatic
    fun share(context: SectionNavParams, info: NavTarget) {
        // The coroutine runs in the activity's lifecycleScope, so it is cancelled with that
        // lifecycle.
        context.flipboardActivity.lifecycleScope.launch {
            // The repository is fetched through ServiceLocator on every share call. ShareProvider
            // is the lookup key.
            val shareRepo = ServiceLocator.get(context.flipboardActivity.applicationContext, ShareProvider::class.java).shareService
            // Items and sections go to different repository calls. The current section, which may
            // be null, is passed along with each.
            when (info) {
                is NavTarget.ItemNavTarget -> shareRepo.share(context.flipboardActivity, info.item, context.section, context.navFrom,  context.isNavFromItemPromoted)
                is NavTarget.SectionNavTarget -> shareRepo.shareSection(context.flipboardActivity, info.section, context.section, context.navFrom, context.isNavFromItemPromoted)
            }
        }
    }

    /**
     * Lookup key for ServiceLocator. Whatever is registered for it supplies the ShareRepository.
     */
    interface ShareProvider {
        val shareService: ShareRepository
    }

}
