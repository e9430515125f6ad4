/*
 * Routes the taps and menu choices from one section's feed screen to the app's navigation,
 * comment, flip, share, mute, audio and menu handlers. Most methods build a SectionNavParams from
 * the activity, the section and a nav string, then hand it to FeedActionsHandler, ItemOpener,
 * SectionLauncher or Navigation. The nav string is either the constructor's navContext or a
 * navFrom passed by the caller. Several calls also pass whether navFromItem is promoted, which is
 * false when there is no such item. The optional model is shared state: onItemClicked and
 * onFollowClick write its per-section tap count and flag map. Each optional callback is skipped
 * when it is null.
 */
package app.ads2

import followers.FollowersView
import audio.AudioPlayer
import app.rx.ApiSubscriber
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.core.AppResources
import flipboard.gui.ContextMenuPopup
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.ActionBarConfig
import flipboard.gui.section.CommentsOptions
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.NavTarget
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.SimilarStoriesInserter
import flipboard.gui.section.ViewTarget
import flipboard.model.FeedItem
import flipboard.io.CacheManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ads.reporting.SectionSwitcherTracker
import menus.showFranchiseOptOut
import ads.reporting.showMagazineMenu
import ads.reporting.SectionActions.showSectionOptions
import app.feed.data.AudioItem
import app.feed.data.FeedItem2
import app.feed.data.GroupFeedItem
import app.feed.data.SectionItem
import kotlinx.coroutines.launch

/**
 * onUserSelectedSubsection has a default but sits before parameters that have none, so callers
 * that leave it out must name the arguments after it.
 */
class ActionHandler(private val activity: FlipboardActivity,
                    private val parentSection: Section?,
                    private val section: Section,
                    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
                    private val model: SectionStateStore?,
                    private val navFromItem: FeedItem?,
                    private val notifyMutedSourcesChanged: (() -> Unit)?,
                    private val navContext: String,
                    val similarArticleHandler: SimilarStoriesInserter?) {

    /** The reader nears the end of the loaded items: the section fetches its next page. */
    fun loadMore() {
        // Only this section is fetched, and never the parent section. The fetch is marked as a
        // next-page load and not as an automatic refresh.
        flipboard.service.FeedUpdater.fetch(listOf(section), loadMore = true, wasAutoRefresh = false)
    }

    fun notifySubsectionSelected(subsection: ValidSectionLink) {
        // Does nothing when no subsection callback was given.
        onUserSelectedSubsection?.invoke(subsection)
    }

    fun openUrl(url: String) {
        // Uri.parse does not check the string. If no installed app can handle the intent,
        // startActivity throws ActivityNotFoundException.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
    }

    fun followSection() {
        FeedUpdater.updateFeed(section, true)
    }

    fun openItemInLayout(item: FeedItem) {
        // Always uses the fixed nav string "layout_item". openItemFromNavContext below makes the
        // same call with navContext instead.
        FeedActionsHandler.commentOnItem(SectionNavParams(activity, section, "layout_item"), CommentsOptions.FeedItemCommentsOptions(item));
    }

    fun openItemFromNavContext(item: FeedItem) {
        FeedActionsHandler.commentOnItem(SectionNavParams(activity, section, navContext), CommentsOptions.FeedItemCommentsOptions(item));
    }

    fun openLayout() {
        SectionSwitcherTracker.showMembersSheet(activity, section, "layout")
    }

    fun openMagazineCover() {
        // Opens the section again by its id alone, tagged "magazine_cover".
        Navigation.openSection(activity, section.sectionId, "magazine_cover")
    }

    fun onItemShare(item: FeedItem) {
        // The promoted flag comes from the item this screen was opened from, not from the shared
        // item.
        FeedActionsHandler.openFlip(
            SectionNavParams(activity, section, navContext, navFromItem?.isPromoted ?: false),
            FlipInfo.FeedItemInfo(item)
        )
    }

    fun openItemCollection(navFrom: String) {
        FeedActionsHandler.openFlip(SectionNavParams(activity, section, navFrom), FlipInfo.SectionInfo(section));
    }

    fun onItemClicked(item: FeedItem2<FeedItem>, itemView: View, navFrom: String) {
        // The tap count changes only when both the model and a view entry for this section exist.
        model?.sectionViews?.get(section)?.let { it.itemTappedCount++ };
        // Tapping a section link leaves the flag unset. Any other kind of item sets it to true for
        // this section.
        if (item !is SectionItem) {
            model?.sectionFlags?.put(section, true)
        }
        ItemOpener.handleItemClick(item, section, activity = activity, forceOpen = false, view = itemView, navFrom = navFrom, isPromoted = navFromItem?.isPromoted ?: false);
        // Similar stories are inserted after the item is opened, and only when an inserter was
        // supplied.
        similarArticleHandler?.insertSimilarStories(item.payload)
    }

    fun showItemMenu(item: FeedItem, itemView: View) {
        FeedActionsHandler.likeSection(SectionNavParams(activity, section, navContext, navFromItem?.isPromoted ?: false), ViewTarget.FeedItemViewTarget(item, view = itemView))
    }

    fun openSectionLink(link: ValidSectionLink, navFrom: String = navContext) {
        SectionLauncher.Factory.fromLink(link).launchSection(activity, navFrom)
    }

    fun openMuteSources() {
        // The result callback ignores its arguments, so the listener fires whether the mute screen
        // returns OK or is cancelled.
        activity.launchForResult(Intent(activity, MuteActivity::class.java), 23423) { _, _, _ ->
            notifyMutedSourcesChanged?.invoke()
        }
    }

    fun onMetricClicked(metricType: String) {
        // Metric types not listed here do nothing.
        when (metricType) {
            "magazineCount" ->
                Navigation.openSectionMetadata(activity, section, "profile")
            "favorite" ->
                Navigation.openCuratorLikes(activity, section.profileUserId, "profile")
            "follower" -> {
                BottomSheetDialog(activity).run {
                    // Requires profileUserId. The !! throws if it is null, whereas the package and
                    // video branches below skip silently.
                    setContentView(FollowersView(activity, section.profileUserId!!).view)
                    show()
                }
            }
            "packageCount" -> {
                val fullPackageUserId = section.profileUserId
                if (fullPackageUserId != null) {
                    // The slashes are already percent-encoded. A profileUserId of 42 gives
                    // "flipboard/list%2Fpackage%2F42".
                    val sectionId = "flipboard/list%2Fpackage%2F$fullPackageUserId"
                    SectionLauncher.Factory.fromSectionId(sectionId).launchSection(activity, "profile")
                }
            }
            "videos" -> {
                val fullPackageUserId = section.profileUserId
                if (fullPackageUserId != null) {
                    val sectionId = "flipboard/list%2Fvideos%2F$fullPackageUserId"
                    SectionLauncher.Factory.fromSectionId(sectionId).launchSection(activity, "profile")
                }
            }
        }
    }

    fun onOptOutGroup(groupItem: GroupFeedItem<FeedItem>) {
        val title = groupItem.title
        val optOutSectionLink = groupItem.payload.optOutSectionLink
        // The opt-out sheet needs both the group title and the payload's opt-out link. If either
        // is missing, nothing happens.
        if (title != null && optOutSectionLink != null) {
            showFranchiseOptOut(activity, section, groupItem.payload, optOutSectionLink, title)
        }
    }

    fun showOverflowMenu(item: FeedItem, overflowButton: View, showFlip: Boolean, showLike: Boolean, showShare: Boolean) {
        FeedActionsHandler.openSection(
            SectionNavParams(activity, section, navContext, navFromItem?.isPromoted ?: false, true),
            ActionBarConfig.FeedItemActionBarConfig(item, overflowButton, showLike, showFlip, showShare)
        );
    }

    fun onClickPlayPause(audioItem: AudioItem<FeedItem>) {
        // Runs in the activity's lifecycle scope, so the work is cancelled once the activity is
        // destroyed. The call toggles: it pauses this item if it is playing and otherwise plays it
        // in this section.
        activity.lifecycleScope.launch {
            val audioPlaybackService = AudioPlayer.getInstance(activity)
            if (audioPlaybackService.isPlaying(audioItem)) {
                audioPlaybackService.pause()
            } else {
                audioPlaybackService.play(audioItem, section)
            }
        }
    }

    fun showSectionMenu(anchorView: View, navFrom: String) {
        // The parent section, when present, replaces this one for every branch below. The checks
        // run in order, so a section that matches several kinds gets only the first menu.
        val section = parentSection ?: section
        if (section.isMagazine) {
            // The magazine is looked up among the user's magazines by the meta's target. If none
            // matches, no menu appears.
            val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
            if (magazine != null) {
                showMagazineMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, navFrom)
            }
        } else if (section.hasOptionsMenu) {
            showSectionOptions(activity, section, UsageEvent.MethodEventData.cover, navFrom)
        } else if (section.isCoverStories || section.isBoard || section.isTopic) {
            BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.cover, navFrom)
        } else if (section.meta.dynamicFeed) {
            val contextMenu = ContextMenuPopup(activity, anchorView)
            contextMenu.addItem(AppResources.string.hide_permanently) {
                // The hide request's result goes to an ApiSubscriber and nothing else is done with
                // it.
                CacheManager.hideSection(section).subscribe(ApiSubscriber<Any>())
            }
            // The popup is shown right after its item is added.
            contextMenu.show()
        }
    }

    fun onItemSave(item: FeedItem) = FeedActionsHandler.share(
        SectionNavParams(activity, section, navContext, navFromItem?.isPromoted ?: false),
        NavTarget.ItemNavTarget(item)
    )


    fun onFollowClick(navFrom: String) {
        // The flag is set before the hand-off, so it is recorded even if that call fails.
        model?.sectionFlags?.put(section, true)
        FeedActionsHandler.share(SectionNavParams(activity, section, navFrom), NavTarget.SectionNavTarget(section))
    }


    /** Shares the section itself (the page's share button). */
    fun shareSection(navFrom: String) =
        FeedActionsHandler.share(SectionNavParams(activity, section, navFrom), NavTarget.SectionNavTarget(section))

    /** Flips the section itself into a magazine (the page's flip button). */
    fun flipSection(navFrom: String) = openItemCollection(navFrom)

    /**
     * Returns the same object as the public similarArticleHandler property.
     */
    fun similarArticleHandler(): SimilarStoriesInserter? = similarArticleHandler
}
