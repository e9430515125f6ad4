/*
 * Turns a feed-item tap into a Custom Tab launch. It picks the URL, builds the social action
 * states from the item, and creates the feed's action dispatcher with providers bound to this
 * item. Both go to addCoreActions for the tab's toolbar. The tab is built on CustomTabsManager's
 * session, which is null while no browser service is connected, and the caller falls back to its
 * own view whenever this returns false.
 */
package app.customtabs.coreactions

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import app.customtabs.CustomTabsManager
import app.customtabs.coreactions.CoreActionsHelper.addCoreActions
import app.feed.data.ValidItem
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.CommentsOptions
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.FeedItemHolder
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.NavTarget
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.ServiceType
import flipboard.gui.section.SocialActionStates
import flipboard.gui.section.ViewTarget
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.FlipLog

/**
 * Opens articles in the browser's Custom Tab instead of the app's own article view, with the
 * app's core actions (like, comment, flip, share) in the tab's bottom toolbar. Taps in that
 * toolbar come back through CustomTabsReceiver and run the same actions as the feed's action bar.
 */
object CoreActionsHandler {

    /**
     * Opens the article [item] of [section] in a Custom Tab with the core actions. Returns false,
     * leaving the tap to the app's own article view, when the item has no page to open or no
     * browser can show it.
     */
    @JvmStatic
    fun tryHandleItem(
        activity: FlipboardActivity,
        section: Section,
        item: ValidItem<FeedItem>,
        navFrom: String,
        positionInRoundUpCarousel: Int,
        isNavFromItemPromoted: Boolean,
    ): Boolean {
        // The open URL is used unless it is blank; then the source URL is tried. If both are blank
        // the tap goes back to the caller.
        val url = item.openUrl.ifBlank { item.sourceUrl }
        if (url.isBlank()) {
            return false
        }
        val feedItem = item.payload
        val states = SocialActionStates().apply {
            // An item without a service id is treated as a flipboard item when choosing the action
            // mode.
            mode = ServiceType.fromServiceId(feedItem.service ?: "flipboard")
            likeState.enabled = feedItem.canLike
            likeState.highlighted = feedItem.isLiked
            commentState.enabled = feedItem.canReply
            flipState.enabled = feedItem.canShareUrl()
            shareState.enabled = feedItem.canShareUrl()
        }
        // The providers are lambdas, so each target is built only when its action is dispatched,
        // from the item and activity captured here.
        val dispatch = FeedActionsHandler.createActionDispatcher(
            provideContext = { SectionNavParams(activity, section, navFrom, isNavFromItemPromoted) },
            provideLikeInfo = { ViewTarget.FeedItemViewTarget(feedItem, view = null) },
            provideCommentInfo = { CommentsOptions.FeedItemCommentsOptions(feedItem) },
            provideFlipInfo = { FlipInfo.FeedItemInfo(feedItem) },
            provideShareInfo = { NavTarget.ItemNavTarget(feedItem) },
            provideExternalRepostInfo = { FlipInfo.FeedItemInfo(feedItem, externalServiceId = feedItem.service) },
            provideMastodonBoostInfo = { FeedItemHolder(feedItem) },
        )
        // Every toolbar tap is forwarded to the dispatcher with both extra flags false.
        val customTab = CustomTabsIntent.Builder(CustomTabsManager.session)
            .addCoreActions(activity, states) { actionType -> dispatch(actionType, false, false) }
            .build()
        // Returns true only once launchUrl has started an activity. ActivityNotFoundException is
        // logged and turned into false, so the caller opens the article itself.
        return try {
            customTab.launchUrl(activity, Uri.parse(url))
            true
        } catch (e: ActivityNotFoundException) {
            FlipLog.main.w(e) { "no browser can open $url" }
            false
        }
    }
}
