/*
 * Builds and runs the item overflow menu and the sheets it leads to: show less like this, mute,
 * report, off-topic and infringement. showOverflowMenu fills an ActionSheet with rows chosen by
 * the item, the section and the user. Each row's onTap goes to a private handler that calls
 * FeedActionsHandler, FeedItemActions or the content API. The show-less flow keeps the user's
 * choices in mutable sets and Ref holders. Row toggles, the board callbacks and the confirm
 * listener all share these, and the confirm listener reads them when the sheet is confirmed.
 * Feedback such as snackbars and the undo sheet comes from ItemActionEvents posted to the user
 * event bus, which subscribeToItemEvents listens to for an activity.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.usage.UsageEvents as UsageHelper
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import app.feed.text.AndroidUtil
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.snackbar.Snackbar
import common.ActionItemViewHolder
import app.ads2.ActionSheet
import app.ads2.addItem
import app.ads2.Navigation
import app.ads2.canSaveImage
import common.SectionItemUtil
import app.ads2.TextUtil
import experiments.ShowLessSheetExperiment
import app.math.RxUtils as CommonExtensions
import extensions.StringExtensions
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.AppManager
import flipboard.service.ConfigManager
import flipboard.service.ConfigManager as FeatureConfigProvider
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FeedItemActions
import flipboard.util.ImageSaver
import kotlin.jvm.internal.Ref
import app.rx.LifecycleBinder
import app.rx.ObserverAdapter
import showless.ShowLessBottomSheet
import io.reactivex.rxjava3.functions.Consumer
import flipboard.activities.FlipboardActivity
import flipboard.gui.EduSheetDialog
import flipboard.model.BoardsResponse
import flipboard.model.TocSection
import flipboard.service.UserSession
import app.math.StringFormatter
import app.feed.text.UiUtils
import util.TextHelper
import app.ads2.UiHelper

/**
 * Holds no fields of its own; each sheet keeps its selection state in locals captured by lambdas
 * and callback objects, so separate sheets do not share choices.
 */
object ItemActionSheet {

    /**
     * Handles the user's board list when the item's reason names both topics and a board. It
     * records the matching board's version and id into the shared refs, then adds one row per
     * other link. Links that are subsections of that board get a Remove/Undo row that feeds
     * selectedLinks; any other link falls back to a follow row through addSectionSubmenuItem.
     */
    private class BoardSubsectionsCallback(private val actionSheet: ActionSheet, private val versionRef: Ref.IntRef,
            private val boardIdRef: Ref.ObjectRef<String?>,
            private val links: List<FeedSectionLink>,
            private val link: FeedSectionLink, private val context: Context,
            private val sections: MutableSet<Section>,
            private val selectedLinks: MutableSet<FeedSectionLink>) : Consumer<BoardsResponse> {

        override fun accept(boardsResponse: BoardsResponse) {
            handleBoardsResponse(boardsResponse)
        }

        fun handleBoardsResponse(boardsResponse: BoardsResponse) {
            // The loading indicator is hidden first, so it goes away even when no board matches
            // and no rows are added.
            actionSheet.setLoadingVisible(false)
            val boards: List<TocSection> = boardsResponse.results
            val memberBoards: MutableList<TocSection> = mutableListOf()
            // Only boards with both a non-empty board id and a non-empty remote id are considered;
            // a TocSection whose boardId is null is skipped even if its remoteid matches.
            for (tocSection in boards) {
                if (!tocSection.boardId.isNullOrEmpty() && tocSection.remoteid.isNotEmpty()) {
                    memberBoards.add(tocSection)
                }
            }
            // Matched against the main board link held in the field; the loop below shadows the
            // name link with each of the other links.
            val currentBoard: TocSection? = memberBoards.firstOrNull { it.remoteid == link.remoteid }

            // Add current subsections to action sheet
            if (currentBoard != null) {
                // Stored so submitShowLessChoices can send the board update later; if no board
                // matches, the refs keep their starting -1 and null and no board update is sent.
                versionRef.element = currentBoard.version
                boardIdRef.element = currentBoard.boardId
                // The label lets a subsection match skip the follow-row fallback. Each link gets
                // at most one row: a remove row, a follow row, or none when the user does not
                // follow that section.
                linkLoop@ for (link in links) {
                    for (subsection in currentBoard.subsections) {
                        if (subsection.remoteid == link.remoteid) {
                            val linkTitle = link.title
                            val linkRemoveItem = ItemActionSheet.createSubmenuItemView(context, actionSheet,
                                    TextHelper.toDisplayText(linkTitle),
                                    R.string.remove_button, R.string.undo_button,
                                    actionButtonClicked = { checked -> updateBoardSelection(selectedLinks, link, checked) })
                            actionSheet.addView(linkRemoveItem)
                            continue@linkLoop
                        }
                    }
                    ItemActionSheet.addSectionSubmenuItem(context, actionSheet, sections, link)
                }
            }
        }

        /**
         * The set passed in here is addTopicSubmenu's remoteIds; on confirm, the remote ids of its
         * links become the sections removed from the board.
         */
        private fun updateBoardSelection(selectedLinks: MutableSet<FeedSectionLink>, link: FeedSectionLink, checked: Boolean) {
            if (checked) {
                selectedLinks.add(link)
            } else {
                selectedLinks.remove(link)
            }
        }
    }

    /**
     * Handles the board info fetched for the current section. It stores the section's own board id
     * and the response's version, then builds the normal submenu. Its selectedLinks and
     * initialLinks receive addTopicSubmenu's topics and topicsToIgnore sets, so the select and
     * mute buttons on related-topic rows fill those two sets.
     */
    private class BoardResponseCallback(private val actionSheet: ActionSheet,
            private val boardIdRef: Ref.ObjectRef<String?>,
            private val section: Section, private val versionRef: Ref.IntRef,
            private val links: List<FeedSectionLink>, private val context: Context,
            private val item: FeedItem,
            private val selectedLinks: MutableSet<FeedSectionLink>,
            private val initialLinks: MutableSet<FeedSectionLink>,
            private val sectionsSet: MutableSet<Section>,
            private val muteDomainRef: Ref.BooleanRef,
            private val muteAuthorRef: Ref.BooleanRef) : Consumer<BoardsResponse> {

        override fun accept(boardsResponse: BoardsResponse) {
            boardsResponse.let { handleResponse(it) }
        }

        fun handleResponse(response: BoardsResponse) {
            actionSheet.setLoadingVisible(false)
            // Only the first result is used. An empty result gives version 0, not -1, so unless
            // the returned version is itself -1, the board id alone decides whether per-topic mute
            // buttons appear.
            val tocSection: TocSection? = response.results.firstOrNull()
            // The board id comes from the section, not from the response.
            boardIdRef.element = section.boardId()
            versionRef.element = tocSection?.version ?: 0
            ItemActionSheet.addSubmenuItems(links, context, actionSheet, item, selectedLinks, initialLinks, sectionsSet, muteDomainRef, muteAuthorRef, versionRef.element != -1 && boardIdRef.element != null)
        }
    }

    /**
     * Turns item action events into feedback on the given view. Disinterest, off-topic and paywall
     * reports get a thank-you snackbar, and flagged items get a separate snackbar. A muted source
     * gets an edu sheet whose undo action unmutes the domain. Other event types are ignored.
     */
    private class ItemFeedbackObserver(private val view: View, private val activity: FlipboardActivity, private val session: UserSession) : Consumer<UserSession.ItemActionEvent> {
        override fun accept(actionEvent: UserSession.ItemActionEvent) {
            when (actionEvent.type) {
                UserSession.ItemActionType.DISINTEREST, UserSession.ItemActionType.OFF_TOPIC, UserSession.ItemActionType.REPORT_PAYWALL -> UiHelper.showSnackbar(view, activity, R.string.thank_you_feedback, Snackbar.LENGTH_SHORT)
                UserSession.ItemActionType.FLAGGED_ITEM -> UiHelper.showSnackbar(view, activity, R.string.hidden_item_text_marked_inappropriate, Snackbar.LENGTH_SHORT)
                UserSession.ItemActionType.MUTED_ITEM -> {
                    // Both strings are formatted with the item's source domain, and that same
                    // domain is unmuted if undo is tapped.
                    val title = StringFormatter.format(activity.getString(R.string.source_muted_title_format), actionEvent.item.sourceDomain)
                    val description = StringFormatter.format(activity.getString(R.string.source_muted_subtitle_format), actionEvent.item.sourceDomain)
                    val eduSheetDialog = EduSheetDialog.createWithText(activity, title, description)
                    eduSheetDialog.setPrimaryActionRes(R.string.hint_flip_directions_dismiss)
                    eduSheetDialog.setSecondaryActionRes(R.string.undo_button) { unmuteSource(session, actionEvent) }
                    eduSheetDialog.showIfNotFinishing()
                }
                else -> {
                }
            }
        }

        /**
         * Unmutes that single domain, then emits UNMUTED_SOURCE for the same item on
         * session.itemActions rather than through the event bus this observer listens to.
         */
        private fun unmuteSource(session: UserSession, actionEvent: UserSession.ItemActionEvent) {
            session.unmuteSourceDomains(listOf(actionEvent.item.sourceDomain))
            session.itemActions.onNext(UserSession.ItemActionEvent(UserSession.ItemActionType.UNMUTED_SOURCE, actionEvent.item))
        }

    }

    /**
     * Receives the result of a pin or unpin request. On error only a toast is shown, and the
     * item's pinned flag and the section's pinned id keep their previous state.
     */
    class PinItemCallback(private val item: FeedItem, private val section: Section, private val activity: FlipboardActivity) : UserSession.ResultCallback {
        override fun onError() {
            UiUtils.showShortToastRes(activity, R.string.something_wrong_error_message)
        }

        /**
         * The flag is flipped only here, after the request succeeds. For example, an unpinned item
         * whose pin succeeds becomes pinned and its id is stored on the section; a pinned item
         * whose unpin succeeds clears the section's pinned id.
         */
        override fun onSuccess() {
            item.pinned = !item.pinned
            if (item.pinned) {
                section.setPinnedItemId(item.id)
            } else {
                section.clearPinnedItemId()
            }
            UiUtils.showShortToastRes(activity, if (item.pinned) R.string.item_pin_message_success else R.string.item_unpin_message_success)
        }
    }

    /**
     * Presents the overflow menu for a layout item.
     *
     * @param showLike whether to show a like option
     * @param showFlip whether to show a flip into magazine option
     * @param showShare whether to show a share option
     * @param isScrolling not used by this menu
     * @param isNavFromItemPromoted passed on to the share action
     */
    @JvmStatic
    fun showOverflowMenu(
        activity: BaseActivity,
        anchor: View,
        item: FeedItem,
        section: Section,
        showLike: Boolean,
        showFlip: Boolean,
        showShare: Boolean,
        isScrolling: Boolean,
        isNavFromItemPromoted: Boolean
    ) {
        // Passed to the row handlers as their navigation source; the mute rows log with
        // layout_overflow_root instead.
        val navFrom = "layout_overflow"
        val makeUsage = UsageHelper.createItemEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_item_overflow,
            section,
            item,
            null
        )
        makeUsage.submit()
        val menuSheet = ActionSheet.create(activity)

        // The header is the recommendation reason with tappable section links, and it is reused as
        // the header of the show-less sheet opened from this menu.
        val title = getTextForOverflow(activity, item, section, navFrom)
        if (title != null) {
            menuSheet.setHeader(title)
        }
        // Reposts carry an attribution item. Bookmark state, the gray service icon and the author
        // to follow are read from it, while the boost and follow calls still pass the outer item.
        val referenceBase = item.flipAttributionItem ?: item

        // Third-party rows need an item from a third-party service and a user connected to that
        // service. If the service config or its display name is missing, no such row is added.
        if (item.isFromThirdPartyService && AppManager.getInstance().user.isConnectedToService(item.service)) {
            val appConfig = AppManager.getInstance()
            val service = appConfig.getConfigServiceForServiceName(item.service)
            if (service != null) {
                val serviceDisplayName = service.displayName()
                if (serviceDisplayName != null) {
                    val disabledIcon = appConfig.getGrayIconForServiceName(
                        referenceBase.service,
                        referenceBase.meldeTorServiceDomain
                    )

                    // Boost and bookmark rows are offered only for isFromMeldeTor items; the
                    // follow row below also covers isFromBluesky.
                    if (item.isFromMeldeTor) {
                        val text = activity.getString(R.string.social_action_boost_on_service_format, serviceDisplayName)
                        val icon = AndroidUtil.getDrawable(activity, R.drawable.ic_boost_thin)
                        menuSheet.addItemWithText(text, enabledIcon = icon, disabledIcon = disabledIcon, onTap = { boostItem(activity, section, navFrom, item, it) })
                    }

                    if (item.isFromMeldeTor) {
                        // Captured when the menu is built. The label shows this state, and
                        // toggleBookmark uses the same snapshot to pick the request: when already
                        // bookmarked the row shows the filled icon and a tap removes the bookmark.
                        val isAlreadyBookmarked = referenceBase.isBookmarked
                        val text = activity.getString(
                            if (isAlreadyBookmarked) R.string.social_action_bookmarked_on_service_format
                            else R.string.social_action_bookmark_on_service_format,
                            serviceDisplayName
                        )
                        val icon = if (isAlreadyBookmarked) R.drawable.ic_bookmark_filled else R.drawable.ic_bookmark
                        menuSheet.addItemWithText(
                            text,
                            enabledIcon = AndroidUtil.getDrawable(activity, icon),
                            disabledIcon = disabledIcon,
                            onTap = { toggleBookmark(isAlreadyBookmarked, referenceBase, it) }
                        )
                    }

                    if (item.isFromBluesky || item.isFromMeldeTor) {
                        // findOriginal is applied before reading the author link; without an
                        // author link no follow row is added.
                        val authorLink = referenceBase.findOriginal().authorSectionLink
                        if (authorLink != null) {
                            val text = activity.getString(
                                R.string.social_action_follow_user_on_service_format,
                                authorLink.authorDisplayName, serviceDisplayName
                            )
                            menuSheet.addItemWithText(
                                text,
                                enabledIcon = AndroidUtil.getDrawable(activity, R.drawable.find_friends),
                                disabledIcon = disabledIcon,
                                onTap = { followAuthor(authorLink, item, it) }
                            )
                        }
                    }
                }
            }
        }

        // Needs both the caller's showLike flag and that the current user may like the item.
        if (showLike && item.isLikeableByUser(AppManager.getInstance().user)) {
            val isLiked = item.isLiked
            val text = if (isLiked) R.string.item_was_liked_state else R.string.like_button
            val enabledIcon = if (isLiked) R.drawable.ic_blnc_heart_filled else R.drawable.ic_blnc_heart
            val disabledIcon = if (isLiked) android.R.color.transparent else 0
            menuSheet.addItem(
                text,
                enabledIcon = enabledIcon,
                disabledIcon = disabledIcon,
                onTap = { likeItem(activity, section, navFrom, item, anchor, it) }
            )
        }

        // Show less and mute are hidden for flint ads. Otherwise they appear when the feed is
        // customizable and customization is enabled, or when the item can be muted.
        val isFlintAd = item.flintAd != null
        val isCustomizedFeed = AppManager.getInstance().isCustomizationEnabled && section.isCustomizable
        if (!isFlintAd && (isCustomizedFeed || item.canMute)) {
            menuSheet.addItem(
                R.string.show_less_like_this,
                enabledIcon = R.drawable.ic_show_less_like_this,
                onTap = { showLessFromMenu(activity, item, section, title, navFrom, it) }
            )
            // Action mode: tapping a mute row applies the mute at once through applyMuteChoice,
            // with no confirm step.
            addMuteItems(activity, menuSheet, item, true) { domain, author ->
                applyMuteChoice(item, section, domain, author)
            }
        }

        // The pin row needs the config flag, a magazine section owned by the current user and an
        // item that is not promoted. The label and icon show the action a tap will take.
        if (FeatureConfigProvider.getConfig().enableVenetiaMagazineAdvancement &&
            section.isMagazine &&
            section.isOwnedBy(AppManager.getInstance().user) &&
            !item.isPromoted
        ) {
            menuSheet.addItem(
                if (item.pinned) R.string.item_action_unpin else R.string.item_action_pin,
                enabledIcon = if (item.pinned) R.drawable.ic_blnc_pinned_filled else R.drawable.ic_blnc_pin,
                onTap = { toggleItemPin(item, section, activity, it) }
            )
        }

        // Flip and share each need canShareUrl as well as their caller flag.
        if (showFlip && item.canShareUrl()) {
            menuSheet.addItem(
                R.string.action_sheet_flip_item_into_magazine,
                enabledIcon = R.drawable.ic_blnc_flip,
                onTap = { flipItemIntoMagazine(activity, section, navFrom, item, menuSheet, it) }
            )
        }

        if (showShare && item.canShareUrl()) {
            menuSheet.addItem(
                R.string.share_button,
                enabledIcon = R.drawable.ic_blnc_share,
                onTap = { shareItem(activity, section, navFrom, isNavFromItemPromoted, item, it) }
            )
        }

        // View on web and report rows are added for every item, whatever the flags.
        menuSheet.addItem(
            R.string.view_on_web_popover,
            enabledIcon = R.drawable.ic_open_in_new,
            onTap = { viewItemOnWeb(activity, item, section, navFrom, it) }
        )

        // Copy link is added only when sourceURL exists and normalizeUrl returns a value; the
        // normalized string is what gets copied.
        val shareUrl = item.sourceURL
        if (shareUrl != null) {
            val source = CommonExtensions.normalizeUrl(shareUrl)
            if (source != null) {
                menuSheet.addItem(
                    R.string.copy_link_button,
                    enabledIcon = R.drawable.ic_link,
                    onTap = { copyItemLink(activity, source, it) }
                )
            }
        }

        if (item.canSaveImage()) {
            menuSheet.addItem(
                R.string.save_image_to_device,
                enabledIcon = R.drawable.icon_download,
                onTap = { saveItemImage(activity, item, section, it) }
            )
        }

        menuSheet.addItem(
            R.string.flag_inappropriate,
            enabledIcon = R.drawable.ic_report,
            onTap = { reportItemFromMenu(activity, item, section, navFrom, it) }
        )

        // Section ownership and item authorship are checked separately: either one allows removal,
        // but promoting to cover needs section ownership and a non-status item. Both rows also
        // need a removable id from SectionItemUtil; without one, neither row appears.
        val isCurrentUserTheAuthor = section.isOwnedBy(AppManager.getInstance().user)
        val isAuthor = item.isAuthor(AppManager.getInstance().user)
        val itemSectionLink = SectionItemUtil.getRemovableItemId(section, item)
        if (isCurrentUserTheAuthor || isAuthor) {
            if (itemSectionLink != null) {
                menuSheet.addItem(
                    if (section.isGroup) R.string.action_sheet_remove_from_group else R.string.action_sheet_remove,
                    enabledIcon = R.drawable.ic_remove_circle_outline,
                    onTap = { removeItemFromSection(activity, item, section, it) }
                )

                if (isCurrentUserTheAuthor && !item.isStatus) {
                    menuSheet.addItem(
                        R.string.action_sheet_promote_to_cover,
                        enabledIcon = R.drawable.ic_add_photo_alternate,
                        onTap = { promoteItemToCover(item, section, navFrom, it) }
                    )
                }
            }
        }
        // Rows appear in the order they were added above.
        menuSheet.show()
    }

    /**
     * Every menu handler takes the tapped row's ActionItemViewHolder to match onTap, and most of
     * them ignore it. This one picks pin or unpin from the current flag on the section's magazine
     * target; the flag itself changes only in PinItemCallback.onSuccess.
     */
    private fun toggleItemPin(item: FeedItem, section: Section, activity: BaseActivity, viewHolder: ActionItemViewHolder): Unit {
        val pinItemCallback = PinItemCallback(item, section, activity)
        if (!item.pinned) {
            AppManager.getInstance().user.pinItem(section.meta.magazineTarget, item.id, pinItemCallback)
        } else {
            AppManager.getInstance().user.unpinItem(section.meta.magazineTarget, pinItemCallback)
        }
        return Unit
    }

    /**
     * Opens the flip flow through FeedActionsHandler, then dismisses this sheet itself.
     */
    private fun flipItemIntoMagazine(activity: BaseActivity, section: Section, navFrom: String, item: FeedItem, menuSheet: ActionSheet, viewHolder: ActionItemViewHolder): Unit {
        FeedActionsHandler.openFlip(
            SectionNavParams(activity, section, navFrom),
            FlipInfo.FeedItemInfo(item))
        menuSheet.dismiss()
        return Unit
    }

    /**
     * Only the share action carries isNavFromItemPromoted into SectionNavParams; the other actions
     * build their params without it.
     */
    private fun shareItem(activity: BaseActivity, section: Section, navFrom: String, isNavFromItemPromoted: Boolean, item: FeedItem, viewHolder: ActionItemViewHolder): Unit {
        FeedActionsHandler.share(
            SectionNavParams(
                activity,
                section,
                navFrom,
                isNavFromItemPromoted
            ),
            NavTarget.ItemNavTarget(item)
        )
        return Unit
    }

    /**
     * Opens the item first, then submits tap_view_on_web tagged with the item's service and the
     * menu's nav_from.
     */
    private fun viewItemOnWeb(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String, viewHolder: ActionItemViewHolder): Unit {
        FeedItemActions.viewOnWeb(activity, item)
        val usage = UsageHelper.createItemEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_view_on_web,
            section,
            item,
            item.service
        )
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
        return Unit
    }

    /**
     * source is the normalized URL computed when the menu was built.
     */
    private fun copyItemLink(activity: BaseActivity, source: String, viewHolder: ActionItemViewHolder): Unit {
        AndroidUtil.copyToClipboard(activity, source, R.string.copied_link_to_clipboard)
        return Unit
    }

    private fun saveItemImage(activity: BaseActivity, item: FeedItem, section: Section, viewHolder: ActionItemViewHolder): Unit {
        ImageSaver.saveImageWithPermission(activity, item, section)
        return Unit
    }

    /**
     * Opens the report sheet as a second sheet with the same nav_from.
     */
    private fun reportItemFromMenu(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String, viewHolder: ActionItemViewHolder): Unit {
        showReportSheet(activity, item, section, navFrom)
        return Unit
    }

    private fun removeItemFromSection(activity: BaseActivity, item: FeedItem, section: Section, viewHolder: ActionItemViewHolder): Unit {
        FeedItemActions.removeFromSection(activity, item, section)
        return Unit
    }

    /**
     * Logged as coming from the overflow menu through MethodEventData.overflow_menu.
     */
    private fun promoteItemToCover(item: FeedItem, section: Section, navFrom: String, viewHolder: ActionItemViewHolder): Unit {
        FeedItemActions.promoteToCover(item, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
        return Unit
    }

    private fun boostItem(activity: BaseActivity, section: Section, navFrom: String, item: FeedItem, viewHolder: ActionItemViewHolder): Unit {
        FeedActionsHandler.boostOnMastodon(SectionNavParams(activity, section, navFrom), FeedItemHolder(item))
        return Unit
    }

    /**
     * Adds or removes the bookmark by the item's social activity id and the user's uid. The local
     * isBookmarked flag is set only in doOnComplete, so a call that ends in error leaves it
     * unchanged.
     */
    private fun toggleBookmark(isAlreadyBookmarked: Boolean, referenceBase: FeedItem, viewHolder: ActionItemViewHolder): Unit {
        val config = AppManager.getInstance()
        if (isAlreadyBookmarked) {
            val callback = config.contentService.api.removeBookmark(referenceBase.socialActivityId, config.user.uid)
                .doOnComplete { unbookmarkItem(referenceBase) }
            CommonExtensions.subscribeOnIo(callback).subscribe(ObserverAdapter())
        } else {
            val callback = config.contentService.api.addBookmark(referenceBase.socialActivityId, config.user.uid)
                .doOnComplete { bookmarkItem(referenceBase) }
            CommonExtensions.subscribeOnIo(callback).subscribe(ObserverAdapter())
        }
        return Unit
    }

    private fun unbookmarkItem(referenceBase: FeedItem) {
        referenceBase.isBookmarked = false
    }

    private fun bookmarkItem(referenceBase: FeedItem) {
        referenceBase.isBookmarked = true
    }

    /**
     * Follows a single user id on the item's service. Only the request is subscribed; no local
     * state is updated.
     */
    private fun followAuthor(authorLink: FeedSectionLink, item: FeedItem, viewHolder: ActionItemViewHolder): Unit {
        val authorID = authorLink.userID
        val ids = listOf(authorID)
        val callback = AppManager.getInstance().contentService.api.follow(ids, item.service, null)
        CommonExtensions.subscribeOnIo(callback).subscribe(ObserverAdapter())
        return Unit
    }

    /**
     * Calls likeSection with a FeedItemViewTarget that wraps the item and the overflow anchor
     * view.
     */
    private fun likeItem(activity: BaseActivity, section: Section, navFrom: String, item: FeedItem, anchor: View, viewHolder: ActionItemViewHolder): Unit {
        FeedActionsHandler.likeSection(
            SectionNavParams(
                activity,
                section,
                navFrom),
            ViewTarget.FeedItemViewTarget(item, view = anchor))
        return Unit
    }

    private fun showLessFromMenu(activity: BaseActivity, item: FeedItem, section: Section, title: CharSequence?, navFrom: String, viewHolder: ActionItemViewHolder): Unit {
        showLessLikeThis(activity, item, section, title, navFrom)
        return Unit
    }

    /**
     * Applied at tap time from the overflow menu and logged with layout_overflow_root. For
     * example, tapping the domain row calls this with (true, false), which logs mute_domain and
     * adds item.sourceDomain to the muted domains.
     */
    private fun applyMuteChoice(item: FeedItem, section: Section, muteDomain: Boolean, muteAuthor: Boolean): Unit {
        if (muteDomain) {
            logShowLess(item, section, true, "mute_domain", null, "layout_overflow_root")
            AppManager.getInstance().user.addMutedDomain(item.sourceDomain)
        }
        if (muteAuthor) {
            muteItemAuthor(item, section, "layout_overflow_root")
        }
        return Unit
    }

    /**
     * A plain class, not a data class, so sets of it compare by identity; each topic built in
     * showReportSheet is a separate entry.
     */
    class ReportableTopic(val remoteId: String, val title: String)

    /**
     * Returns the reason text with its section links styled and tappable. It returns null for
     * sponsored sections, for flint ads, or when neither the item nor the section meta has reason
     * text. The item's reason takes priority over the section's, and links that toValidSectionLink
     * cannot convert are dropped.
     */
    fun getTextForOverflow(context: Context, item: FeedItem, section: Section, navFrom: String): CharSequence? {
        val isSponsoredSection = section.isSponsored
        val isFlintAd = item.flintAd != null
        if (!isSponsoredSection && !isFlintAd) {
            val reason = item.reason ?: section.meta.reason
            if (reason != null) {
                val text = reason.text
                if (text != null) {
                    val links = reason.sectionLinks?.mapNotNull { it.toValidSectionLink() }
                    return TextUtil.withSectionLinks(
                        text,
                        links,
                        AndroidUtil.getThemeColor(context, R.attr.textPrimary),
                        null,
                        true
                    ) { link ->
                        launchTopicLink(context, navFrom, link)
                    }
                }
            }
        }
        return null
    }

    /**
     * Logs tap_show_less first, whichever sheet is then shown.
     */
    fun showLessLikeThis(context: Context, feedItem: FeedItem, section: Section, headerText: CharSequence?, navFrom: String) {
        val makeUsage = UsageHelper.createItemEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_show_less,
            section,
            feedItem,
            null
        )
        makeUsage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        makeUsage.submit()

        // When both conditions hold, the bottom sheet replaces the whole ActionSheet flow below,
        // including the cancel logging.
        if (section.supportsShowLessSheet() && ShowLessSheetExperiment.isEnabled()) {
            ShowLessBottomSheet.show(context, feedItem, section, navFrom)
            return // A custom bottom sheet will handle showing the show less menu
        }

        val menuSheet = ActionSheet.create(context)

        if (headerText != null) {
            menuSheet.setHeader(headerText)
        }

        // Customized feeds get the topic and board submenu, which sets its own confirm listener.
        // Other feeds get only mute toggles, whose choices stay in the two refs until confirm.
        val isCustomizedFeed = AppManager.getInstance().isCustomizationEnabled && section.isCustomizable
        if (isCustomizedFeed) {
            addTopicSubmenu(menuSheet, context, feedItem, section, navFrom)
        } else {
            val muteDomain = Ref.BooleanRef()
            val muteAuthor = Ref.BooleanRef()

            // Toggle mode: each toggle overwrites both refs. Selecting the domain row sets (true,
            // false), and deselecting it sets (false, false).
            addMuteItems(context, menuSheet, feedItem, false) { domain, author ->
                muteDomain.element = domain
                muteAuthor.element = author
            }
            menuSheet.setOnConfirmClickListener { view ->
                confirmMuteChoice(muteDomain, feedItem, section, navFrom, muteAuthor, menuSheet, view)
            }
        }
        // For either branch, cancelling is logged as a show_less with success 0.
        menuSheet.setOnCancelListener {
            logShowLessCancel(feedItem, section, navFrom, it)
        }
        menuSheet.show()
    }

    /**
     * Reads the refs only at confirm time, so toggling rows on and off has no effect until then.
     * The second ref is the one filled by the author toggle.
     */
    private fun confirmMuteChoice(
        muteDomain: Ref.BooleanRef,
        item: FeedItem,
        section: Section,
        navFrom: String,
        muteAllRecommendations: Ref.BooleanRef,
        menuSheet: ActionSheet,
        view: View
    ) {
        if (muteDomain.element) {
            logShowLess(item, section, true, "mute_domain", null, navFrom)
            AppManager.getInstance().user.addMutedDomain(item.sourceDomain)
        }
        if (muteAllRecommendations.element) {
            muteItemAuthor(item, section, navFrom)
        }
        menuSheet.dismiss()
    }

    private fun logShowLessCancel(item: FeedItem, section: Section, navFrom: String, dialog: DialogInterface) {
        logShowLess(item, section, false, "show_less", null, navFrom)
    }

    /**
     * Builds the show-less sheet for customized feeds. Choices live in local sets and refs shared
     * by the row callbacks and the confirm listener. remoteIds holds board subsections to remove,
     * topics holds related topics to show less of, topicsToIgnore holds topics whose mute button
     * is set, and sections holds followed sections to unfollow. The refs hold the board's version
     * and id. One of three paths adds the rows, two of them after a network response.
     */
    private fun addTopicSubmenu(
        menuSheet: ActionSheet,
        context: Context,
        item: FeedItem,
        section: Section,
        navFrom: String
    ) {
        val remoteIds = mutableSetOf<FeedSectionLink>()
        val topics = mutableSetOf<FeedSectionLink>()
        val sections = mutableSetOf<Section>()
        val topicsToIgnore = mutableSetOf<FeedSectionLink>()
        val muteDomain = Ref.BooleanRef()
        val muteAuthor = Ref.BooleanRef()

        // -1 means no board has been loaded. The callbacks store the board's version here, and
        // submitShowLessChoices sends a board update only when the value is not -1 and a board id
        // is set.
        val boardIndex = Ref.IntRef()
        boardIndex.element = -1
        val sectionID = Ref.ObjectRef<String?>()

        val sectionLinks = item.reason?.sectionLinks
        // Example: links [topic A, board B, topic C] give hasTopics true, mainBoard B and
        // otherSectionLinks [A, C]. Only the first board link becomes the main board, and every
        // board link is left out of otherSectionLinks.
        val hasTopics = sectionLinks?.any { it.feedType == "topic" } ?: false
        val mainBoard = sectionLinks?.firstOrNull { it.feedType == "board" }
        val otherSectionLinks = sectionLinks?.filter { it.feedType != "board" } ?: emptyList()

        // Path 1: the reason names topics and a board, so the user's boards are fetched. doFinally
        // then adds related topics and mute rows once the stream ends, whether it completes or
        // errors.
        if (hasTopics && mainBoard != null) {
            menuSheet.setLoading(true)
            val boardCallback = AppManager.getInstance().contentService.fetchBoards()
            val boardResponse = CommonExtensions.subscribeOnIo(boardCallback)
            val wrapped = CommonExtensions.observeOnMain(boardResponse)
            // BoardSubsectionsCallback writes into remoteIds and sections; onBoardsLoaded writes
            // related topics into topics and topicsToIgnore.
            wrapped.doOnNext(BoardSubsectionsCallback(menuSheet, boardIndex, sectionID, otherSectionLinks, mainBoard, context, sections, remoteIds)).unsubscribeOn(AndroidSchedulers.mainThread()).doFinally {
                onBoardsLoaded(menuSheet, context, item, topics, topicsToIgnore, otherSectionLinks, boardIndex, sectionID, muteDomain, muteAuthor)
            }.subscribe(ObserverAdapter())
        } else if (AppManager.getInstance().isBoardsEnabled) {
            menuSheet.setLoading(true)
            val boardCallback = AppManager.getInstance().contentService.api.getBoardInfo(section.remoteId)
            val boardResponse = CommonExtensions.subscribeOnIo(boardCallback)
            val wrapped = CommonExtensions.observeOnMain(boardResponse)

            wrapped.doOnNext(BoardResponseCallback(menuSheet, sectionID, section, boardIndex, otherSectionLinks, context, item, topics, topicsToIgnore, sections, muteDomain, muteAuthor))
                .unsubscribeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    hideLoading(menuSheet)
                }.subscribe(ObserverAdapter())
        } else {
            // Path 3: there is no fetch, so rows are added at once and no per-topic mute buttons
            // are shown.
            addSubmenuItems(otherSectionLinks, context, menuSheet, item, topics, topicsToIgnore, sections, muteDomain, muteAuthor, false)
        }

        // Confirm is wired at once, even while a fetch is pending; confirming before the response
        // submits whatever the sets and refs hold at that moment.
        menuSheet.setOnConfirmClickListener { view ->
            submitShowLessChoices(
                sectionID,
                boardIndex,
                remoteIds,
                topicsToIgnore,
                sections,
                topics,
                item,
                section,
                navFrom,
                muteDomain,
                muteAuthor,
                menuSheet,
                view
            )
        }
    }

    private fun hideLoading(menuSheet: ActionSheet) {
        menuSheet.setLoading(false)
    }

    /**
     * The parameter remoteIds receives addTopicSubmenu's topics set, so related topics selected
     * here become negative topic preferences on confirm.
     */
    private fun onBoardsLoaded(
        menuSheet: ActionSheet,
        context: Context,
        item: FeedItem,
        remoteIds: MutableSet<FeedSectionLink>,
        topicsToIgnore: MutableSet<FeedSectionLink>,
        sectionLinks: List<FeedSectionLink>,
        boardIndex: Ref.IntRef,
        sectionID: Ref.ObjectRef<String?>,
        muteDomain: Ref.BooleanRef,
        muteAuthor: Ref.BooleanRef
    ) {
        menuSheet.setLoading(false)

        // Mute buttons on topic rows are enabled only when BoardSubsectionsCallback found the
        // board and stored its version and id.
        addRelatedTopicItems(context, menuSheet, item, remoteIds, topicsToIgnore, sectionLinks, boardIndex.element != -1 && sectionID.element != null)

        addMuteItems(context, menuSheet, item, false) { domain, author ->
            muteDomain.element = domain
            muteAuthor.element = author
        }
    }

    /**
     * Adds follow rows for followed section links, then related topics, then mute rows. Path 2
     * calls it after the response and path 3 calls it directly.
     */
    private fun addSubmenuItems(
        sectionLinks: List<FeedSectionLink>,
        context: Context,
        menuSheet: ActionSheet,
        item: FeedItem,
        remoteIds: MutableSet<FeedSectionLink>,
        topicsToIgnore: MutableSet<FeedSectionLink>,
        sections: MutableSet<Section>,
        muteDomain: Ref.BooleanRef,
        muteAuthor: Ref.BooleanRef,
        shouldShowMuteWithLessOption: Boolean
    ) {
        sectionLinks.forEach {
            addSectionSubmenuItem(context, menuSheet, sections, it)
        }

        addRelatedTopicItems(context, menuSheet, item, remoteIds, topicsToIgnore, sectionLinks, shouldShowMuteWithLessOption)

        addMuteItems(context, menuSheet, item, false) { domain, author ->
            muteDomain.element = domain
            muteAuthor.element = author
        }
    }

    /**
     * Runs on confirm and submits every collected choice. It sends board subsection removals and
     * topic exclusions in one board update, unfollows the chosen sections, sends one negative
     * preference per chosen topic and applies any domain or author mute. It then always sends a
     * negative URL preference and a DISINTEREST event before dismissing.
     */
    private fun submitShowLessChoices(
        sectionID: Ref.ObjectRef<String?>,
        boardIndex: Ref.IntRef,
        remoteIds: Set<FeedSectionLink>,
        topicsToIgnore: Set<FeedSectionLink>,
        sections: Set<Section>,
        topics: Set<FeedSectionLink>,
        item: FeedItem,
        section: Section,
        navFrom: String,
        muteDomain: Ref.BooleanRef,
        muteAuthor: Ref.BooleanRef,
        menuSheet: ActionSheet,
        view: View
    ) {
        val boardId = sectionID.element
        if (boardIndex.element != -1 && boardId != null) {
            // Example: one subsection chosen for removal and no topic muted gives sectionsToRemove
            // of size 1 and empty exclusions, which still sends the update; when both are empty,
            // the call is skipped.
            val sectionsToRemove = remoteIds.map { it.remoteid }
            val exclusions = topicsToIgnore.map { it.remoteid }
            if (sectionsToRemove.isNotEmpty() || exclusions.isNotEmpty()) {
                val observable = AppManager.getInstance().contentService.api
                    .updateBoardRemoveSections(boardId, sectionsToRemove, exclusions, boardIndex.element)
                CommonExtensions.subscribeOnIo(observable).subscribe(ObserverAdapter())
            }
        }
        for (followedSection in sections) {
            val user = AppManager.getInstance().user
            val values = followedSection.adMetricValues
            // The unfollow passes the section's ad metric unfollow value when the section has one.
            user.unfollowSection(followedSection, true, navFrom, values?.unfollow, null)
        }
        for (topic in topics) {
            val observable = AppManager.getInstance().contentService.api
                .postNegativePreference("topic", topic.remoteid, section.sectionId, System.currentTimeMillis(), false)
            CommonExtensions.subscribeOnIo(observable).subscribe(ObserverAdapter())
        }
        // topics is a set of FeedSectionLink, so this joins each link's string form. Success is
        // logged as 1 only when at least one topic was chosen.
        val topicList = topics.joinToString(",")
        logShowLess(item, section, topics.isNotEmpty(), "not_interesting", topicList, navFrom)
        if (muteDomain.element) {
            logShowLess(item, section, true, "mute_domain", null, navFrom)
            AppManager.getInstance().user.addMutedDomain(item.sourceDomain)
        }
        if (muteAuthor.element) {
            muteItemAuthor(item, section, navFrom)
        }
        val manager = AppManager.getInstance()
        // Sent on every confirm, even when nothing was selected, keyed by the item's source URL.
        manager.contentService.api
            .postNegativePreference("url", item.sourceURL, section.sectionId, System.currentTimeMillis(), false)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .subscribe(ObserverAdapter())
        // An observer set up by subscribeToItemEvents on this bus shows the thank-you snackbar for
        // DISINTEREST.
        manager.user.eventBus.post(UserSession.ItemActionEvent(UserSession.ItemActionType.DISINTEREST, item))
        menuSheet.dismiss()
    }

    /**
     * Inflates one two-state row. The select button starts with unSelectedResId, switches to
     * selectedResId while the row is selected, and reports every change to actionButtonClicked.
     */
    internal fun createSubmenuItemView(
        context: Context,
        actionSheet: ActionSheet,
        nameText: CharSequence,
        unSelectedResId: Int,
        selectedResId: Int,
        showMuteWithLess: Boolean = false,
        actionButtonClicked: (Boolean) -> Unit,
        muteButtonClicked: ((Boolean) -> Unit)? = null
    ): View {
        val view = actionSheet.inflateView(R.layout.item_action_topic_disinterest_submenu_list_item)
        val topicName = view.findViewById<TextView>(R.id.topic_name)
        topicName.text = nameText
        val muteButton = view.findViewById<TextView>(R.id.item_action_topic_disinterest_topic_mute)
        // The mute button shows only when boards are enabled and showMuteWithLess is true;
        // otherwise it stays gone and muteButtonClicked is never called.
        if (AppManager.getInstance().isBoardsEnabled && showMuteWithLess) {
            muteButton.setOnClickListener { toggleMuteButton(muteButton, context, muteButtonClicked) }
            muteButton.visibility = View.VISIBLE
        } else {
            muteButton.visibility = View.GONE
        }
        val selectButton = view.findViewById<TextView>(R.id.topic_select)
        selectButton.setText(unSelectedResId)
        selectButton.setOnClickListener {
            toggleSelectButton(view, topicName, context, selectButton, selectedResId, unSelectedResId, actionButtonClicked)
        }
        return view
    }

    /**
     * The mute button toggles apart from the row selection: when selected it shows the unmute
     * label, otherwise the hide label.
     */
    private fun toggleMuteButton(muteButton: TextView, context: Context, muteButtonClicked: ((Boolean) -> Unit)?) {
        muteButton.isSelected = !muteButton.isSelected
        muteButton.text = context.getString(if (muteButton.isSelected) R.string.unmute else R.string.hide_confirm_button)
        muteButtonClicked?.invoke(muteButton.isSelected)
    }

    private fun toggleSelectButton(
        row: View,
        topicName: TextView,
        context: Context,
        selectButton: TextView,
        selectedResId: Int,
        unSelectedResId: Int,
        actionButtonClicked: (Boolean) -> Unit
    ) {
        // The row's selected state drives the text colour, the button label and the callback value
        // together. With addSectionSubmenuItem, a first tap selects the row, turns the name red,
        // shows the follow label and adds the section to the unfollow set; a second tap reverses
        // all three.
        row.isSelected = !row.isSelected
        val selected = row.isSelected
        topicName.setTextColor(
            if (selected) AndroidUtil.getColor(context, R.color.brand_red)
            else AndroidUtil.getThemeColor(context, R.attr.textPrimary)
        )
        selectButton.text = context.resources.getString(if (!selected) unSelectedResId else selectedResId)
        actionButtonClicked(selected)
    }

    /**
     * Adds a row only when the link matches, by id, a section in user.sections, so links to
     * sections the user does not follow produce no row. Topic sections get their title through
     * toTopicTitle.
     */
    private fun addSectionSubmenuItem(
        context: Context,
        actionSheet: ActionSheet,
        followedSections: MutableSet<Section>,
        feedSectionLink: FeedSectionLink
    ) {
        val sections = AppManager.getInstance().user.sections
        val section = sections.firstOrNull { it.sectionId == feedSectionLink.remoteid }
        if (section != null) {
            var title: CharSequence = feedSectionLink.title
            if (section.isTopic) {
                title = TextUtil.toTopicTitle(title)
            }
            actionSheet.addView(
                createSubmenuItemView(
                    context,
                    actionSheet,
                    title,
                    R.string.unfollow_button,
                    R.string.social_button_follow,
                    actionButtonClicked = { toggleSectionSelection(followedSections, section, it) }
                )
            )
        }
    }

    /**
     * Offers at most one mute option. It offers the source domain when the item can be muted and
     * returns, otherwise the author when enough author data exists. In action mode a tap reports
     * the choice at once; in toggle mode the row's selection is reported as a (domain, author)
     * pair.
     */
    private fun addMuteItems(
        context: Context,
        actionSheet: ActionSheet,
        feedItem: FeedItem,
        asAction: Boolean,
        actionButtonClicked: (Boolean, Boolean) -> Unit
    ) {
        if (feedItem.canMute) {
            // The domain text passes through toDisplayString; the author text below does not.
            val text = StringExtensions.toDisplayString(context.getString(R.string.less_like_this_mute_domain, feedItem.sourceDomain))
            if (asAction) {
                actionSheet.addItemWithText(
                    text,
                    enabledIcon = AndroidUtil.getDrawable(context, R.drawable.ic_mute),
                    onTap = { muteDomainAction(actionButtonClicked, it) }
                )
                return
            }
            actionSheet.addView(
                createSubmenuItemView(
                    context,
                    actionSheet,
                    text,
                    R.string.hide_confirm_button,
                    R.string.unmute,
                    actionButtonClicked = { muteDomainToggle(actionButtonClicked, it) }
                )
            )
            return
        }
        val authorSectionLink = feedItem.authorSectionLink
        val authorDisplayName: String?
        val canMuteAuthor: Boolean
        // Author data comes from the item when it has a display name, a service and either a
        // username or a user id. Otherwise the author section link is checked with the same test.
        // Example: an item with a name and a service but neither username nor userid falls back to
        // the link, and with no link no author row appears.
        if (feedItem.authorDisplayName == null || feedItem.service == null ||
            feedItem.authorUsername == null && feedItem.userid == null
        ) {
            if (authorSectionLink != null) {
                authorDisplayName = authorSectionLink.authorDisplayName
                canMuteAuthor = authorDisplayName != null && authorSectionLink.service != null &&
                    (authorSectionLink.authorUsername != null || authorSectionLink.userID != null)
            } else {
                authorDisplayName = null
                canMuteAuthor = false
            }
        } else {
            authorDisplayName = feedItem.authorDisplayName
            canMuteAuthor = true
        }
        if (canMuteAuthor) {
            // Uses the same string resource as the domain row, formatted with the author's name.
            val text = context.getString(R.string.less_like_this_mute_domain, authorDisplayName)
            if (asAction) {
                actionSheet.addItemWithText(
                    text,
                    enabledIcon = AndroidUtil.getDrawable(context, R.drawable.ic_mute),
                    onTap = { muteAuthorAction(actionButtonClicked, it) }
                )
            } else {
                actionSheet.addView(
                    createSubmenuItemView(
                        context,
                        actionSheet,
                        text,
                        R.string.hide_confirm_button,
                        R.string.unmute,
                        actionButtonClicked = { muteAuthorToggle(actionButtonClicked, it) }
                    )
                )
            }
        }
    }

    /**
     * Each remaining related topic gets a row. Its select button adds the topic to selectedTopics,
     * and its mute button, shown only when showMuteWithLess allows, adds it to topicsToMute.
     */
    private fun addRelatedTopicItems(
        context: Context,
        actionSheet: ActionSheet,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        displayedSectionLinks: List<FeedSectionLink>,
        showMuteWithLess: Boolean
    ) {
        // topics already listed as section links are not offered again
        val relatedTopics = feedItem.relatedTopics.filter { topic ->
            displayedSectionLinks.firstOrNull { it.remoteid == topic.remoteid } == null
        }
        for (topic in relatedTopics) {
            actionSheet.addView(
                createSubmenuItemView(
                    context,
                    actionSheet,
                    TextUtil.toTopicTitle(topic.title),
                    R.string.tune_show_less,
                    R.string.undo_button,
                    showMuteWithLess,
                    { toggleTopicShowLess(selectedTopics, topic, it) },
                    { toggleTopicShowLess(topicsToMute, topic, it) }
                )
            )
        }
    }

    /**
     * Builds the muted-author link from the item's own fields when it has a service and a username
     * or user id, else uses its author section link. With neither, nothing is muted or logged.
     */
    private fun muteItemAuthor(feedItem: FeedItem, section: Section, navFrom: String) {
        val link: FeedSectionLink?
        if (feedItem.service != null && (feedItem.authorUsername != null || feedItem.userid != null)) {
            link = FeedSectionLink()
            link.userID = feedItem.userid
            link.username = feedItem.authorUsername
            link.title = feedItem.authorDisplayName
            link.service = feedItem.service
        } else {
            link = feedItem.authorSectionLink
        }
        if (link != null) {
            val manager = AppManager.getInstance()
            manager.user.addMutedAuthor(link)
            // With a known user id, the matching profile section is also unfollowed, but only if
            // the user has that section and it can be unfollowed.
            if (link.userID != null) {
                val profileSection = manager.user.findSectionById(Section.profileSectionId(link.userID, link.service))
                if (profileSection != null && profileSection.canUnfollow()) {
                    manager.user.unfollowSection(profileSection, true, navFrom, null, null)
                }
            }
            logShowLess(feedItem, section, true, "mute_profile", null, navFrom)
        }
    }

    /**
     * type goes to the dialog, while usageType is logged as target_id with success 1 or 0
     * depending on which listener fires. hideItem defaults to true.
     */
    private fun showReportDialog(
        activity: BaseActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        type: String,
        usageType: String,
        hideItem: Boolean = true
    ) {
        val reportedListener = View.OnClickListener { logReport(feedItem, section, true, usageType, navFrom) }
        val notReportedListener = View.OnClickListener { logReport(feedItem, section, false, usageType, navFrom) }
        FeedItemActions.ReportDialog.show(activity, section, feedItem, type, hideItem, reportedListener, notReportedListener)
    }

    private fun logReport(feedItem: FeedItem, section: Section, success: Boolean, reportType: String?, navFrom: String) {
        val usage = UsageHelper.createItemEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.report,
            section,
            feedItem,
            null
        )
        usage.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.set(UsageEvent.CommonEventData.target_id, reportType)
        usage.submit()
    }

    private fun showInfringementMenu(context: Context, feedItem: FeedItem, section: Section, navFrom: String) {
        val menuSheet = ActionSheet.create(context)
        menuSheet.addItem(
            R.string.report_content_type_infringement_copyright,
            onTap = { copyrightReport(feedItem, section, navFrom, context, it) }
        )
        menuSheet.addItem(
            R.string.report_content_type_infringement_ip,
            onTap = { trademarkReport(feedItem, section, navFrom, context, it) }
        )
        menuSheet.setOnCancelListener { logReportMenuCancel(feedItem, section, navFrom, it) }
        menuSheet.show()
    }

    /**
     * Logs tap_report, then builds the report menu. The title is left out for sponsored sections
     * and flint ads. The intrusive ads, infringement, offensive, explicit and objectionable rows
     * are always present.
     */
    fun showReportSheet(activity: BaseActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        val usage = UsageHelper.createItemEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_report,
            section,
            feedItem,
            null
        )
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
        val menuSheet = ActionSheet.create(activity)
        val isSponsoredSection = section.isSponsored
        val isFlintAd = feedItem.flintAd != null
        if (!isSponsoredSection && !isFlintAd) {
            menuSheet.setTitle(R.string.report_inappropriate_title)
        }
        // Related topics are copied into ReportableTopic so the off-topic sheet can keep a
        // selection set of them; the off-topic row needs at least one.
        val reportableTopics = feedItem.relatedTopics.map { ReportableTopic(it.remoteid, it.title) }
        if (reportableTopics.isNotEmpty()) {
            menuSheet.addItem(
                R.string.less_like_this_off_topic,
                onTap = { showOffTopicFromMenu(activity, feedItem, section, navFrom, reportableTopics, it) }
            )
        }
        // The paywall row is hidden when the item is already marked as paywalled.
        if (!feedItem.paywall) {
            menuSheet.addItem(
                R.string.less_like_this_paywall,
                onTap = { reportPaywall(feedItem, section, navFrom, it) }
            )
        }
        menuSheet.addItem(
            R.string.report_content_type_intrusive_ads,
            onTap = { reportIntrusiveAds(activity, feedItem, section, navFrom, it) }
        )
        menuSheet.addItem(
            R.string.report_content_type_infringement,
            onTap = { reportInfringement(activity, feedItem, section, navFrom, it) }
        )
        menuSheet.addItem(
            R.string.report_content_type_offensive,
            onTap = { reportOffensive(activity, feedItem, section, navFrom, it) }
        )
        menuSheet.addItem(
            R.string.report_content_type_explicit,
            onTap = { reportExplicit(activity, feedItem, section, navFrom, it) }
        )
        menuSheet.addItem(
            R.string.report_content_type_objectionable,
            onTap = { reportObjectionable(activity, feedItem, section, navFrom, it) }
        )
        menuSheet.setOnCancelListener { logReportCancel(feedItem, section, navFrom, it) }
        menuSheet.show()
    }

    /**
     * Rows stay open when tapped (dismissOnClick false), so several topics can be toggled before
     * confirm.
     */
    private fun showOffTopicTopics(
        context: Context,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        reportableTopics: List<ReportableTopic>
    ) {
        val selectedTopics = mutableSetOf<ReportableTopic>()
        val menuSheet = ActionSheet.create(context)
        menuSheet.setTitle(R.string.how_is_this_off_topic)
        for (topic in reportableTopics) {
            val text = context.getString(R.string.this_story_wrong_topic_format, topic.title)
            menuSheet.addItemWithText(
                text,
                dismissOnClick = false,
                onTap = { toggleOffTopicSelection(context, selectedTopics, topic, it) }
            )
        }
        menuSheet.setOnConfirmClickListener { view ->
            submitOffTopicReport(selectedTopics, feedItem, section, navFrom, menuSheet, view)
        }
        menuSheet.show()
    }

    /**
     * The row's selected state drives the colour, the checkmark and set membership together, so
     * the three stay in step.
     */
    private fun toggleOffTopicSelection(
        context: Context,
        selectedTopics: MutableSet<ReportableTopic>,
        topic: ReportableTopic,
        actionItemViewHolder: ActionItemViewHolder
    ): Unit {
        actionItemViewHolder.root.isSelected = !actionItemViewHolder.root.isSelected
        val selected = actionItemViewHolder.root.isSelected
        actionItemViewHolder.titleView.setTextColor(
            if (selected) AndroidUtil.getColor(context, R.color.brand_red)
            else AndroidUtil.getThemeColor(context, R.attr.textPrimary)
        )
        actionItemViewHolder.checkmarkView.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        if (selected) {
            selectedTopics.add(topic)
        } else {
            selectedTopics.remove(topic)
        }
        return Unit
    }

    /**
     * Logs off_topic with the chosen titles joined by commas. With nothing chosen, success is
     * logged as 0, no flag is sent and no OFF_TOPIC event is posted, but the sheet still
     * dismisses.
     */
    private fun submitOffTopicReport(
        selectedTopics: Set<ReportableTopic>,
        item: FeedItem,
        section: Section,
        navFrom: String,
        menuSheet: ActionSheet,
        view: View
    ) {
        val titles = selectedTopics.map { it.title }.joinToString(",")
        logShowLess(item, section, selectedTopics.isNotEmpty(), "off_topic", titles, navFrom)
        for (topic in selectedTopics) {
            // Group sections flag with reportGroupPost and other sections with offtopic; one
            // request is sent per chosen topic, each with that topic's remote id.
            val flagType = if (section.isGroup) "reportGroupPost" else "offtopic"
            val observable = AppManager.getInstance().contentService.api
                .flagItemWithType(item.socialActivityId, topic.remoteId, item.sourceURL, flagType)
            CommonExtensions.subscribeOnIo(observable).subscribe(ObserverAdapter())
        }
        if (selectedTopics.isNotEmpty()) {
            AppManager.getInstance().user.eventBus.post(UserSession.ItemActionEvent(UserSession.ItemActionType.OFF_TOPIC, item))
        }
        menuSheet.dismiss()
    }

    /**
     * Binds the user's ItemActionEvent stream to the activity through LifecycleBinder and returns
     * the resulting Disposable to the caller.
     */
    fun subscribeToItemEvents(activity: BaseActivity, contentView: View): io.reactivex.rxjava3.disposables.Disposable {
        val user = AppManager.getInstance().user
        val disposable = LifecycleBinder.bind(user.eventBus.events().ofType(UserSession.ItemActionEvent::class.java), activity)
            .subscribe(ItemFeedbackObserver(contentView, activity, user))
        return disposable
    }

    /**
     * Shared show_less event. target_id is set only for a non-empty targetId, so an empty topic
     * list joined by joinToString leaves it unset.
     */
    fun logShowLess(feedItem: FeedItem, section: Section, success: Boolean, method: String, targetId: String?, navFrom: String?) {
        val usage = UsageHelper.createItemEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.show_less,
            section,
            feedItem,
            null
        )
        usage.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        usage.set(UsageEvent.CommonEventData.method, method)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (!targetId.isNullOrEmpty()) {
            usage.set(UsageEvent.CommonEventData.target_id, targetId)
        }
        usage.submit()
    }

    // region menu listeners
    private fun showOffTopicFromMenu(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String, reportableTopics: List<ReportableTopic>, viewHolder: ActionItemViewHolder): Unit {
        showOffTopicTopics(activity, item, section, navFrom, reportableTopics)
        return Unit
    }

    /**
     * Flags with the item's own report section id when it has one, otherwise the current section
     * id. It then logs paywall and posts REPORT_PAYWALL, which leads to the thank-you snackbar.
     */
    private fun reportPaywall(item: FeedItem, section: Section, navFrom: String, viewHolder: ActionItemViewHolder): Unit {
        val observable = AppManager.getInstance().contentService.api.flagItemWithType(item.socialActivityId, item.sectionIdToReportWhenFlagged ?: section.sectionId, item.sourceURL, "paywall")
        CommonExtensions.subscribeOnIo(observable).subscribe(ObserverAdapter())
        logShowLess(item, section, true, "paywall", null, navFrom)
        AppManager.getInstance().user.eventBus.post(UserSession.ItemActionEvent(UserSession.ItemActionType.REPORT_PAYWALL, item))
        return Unit
    }

    private fun reportIntrusiveAds(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String, viewHolder: ActionItemViewHolder): Unit {
        // Intrusive ads keep the item visible (hideItem false), unlike the other report types,
        // which use the default.
        showReportDialog(activity, item, section, navFrom, "intrusiveads", "intrusive_ad", hideItem = false)
        return Unit
    }

    private fun reportInfringement(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String, viewHolder: ActionItemViewHolder): Unit {
        showInfringementMenu(activity, item, section, navFrom)
        return Unit
    }

    private fun reportOffensive(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String, viewHolder: ActionItemViewHolder): Unit {
        showReportDialog(activity, item, section, navFrom, "offensive", "offensive")
        return Unit
    }

    private fun reportExplicit(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String, viewHolder: ActionItemViewHolder): Unit {
        showReportDialog(activity, item, section, navFrom, "nsfw", "nsfw")
        return Unit
    }

    private fun reportObjectionable(activity: BaseActivity, item: FeedItem, section: Section, navFrom: String, viewHolder: ActionItemViewHolder): Unit {
        showReportDialog(activity, item, section, navFrom, "objectionable", "objectionable")
        return Unit
    }

    private fun copyrightReport(item: FeedItem, section: Section, navFrom: String, context: Context, viewHolder: ActionItemViewHolder): Unit {
        logReport(item, section, true, "infringe_copyright", navFrom)
        Navigation.openUrlFragment(
            context,
            context.getString(R.string.legal_web_page_copyright),
            ConfigManager.getConfig().getCopyrightUrl(), navFrom
        )
        return Unit
    }

    private fun trademarkReport(item: FeedItem, section: Section, navFrom: String, context: Context, viewHolder: ActionItemViewHolder): Unit {
        logReport(item, section, true, "infringe_ip", navFrom)
        Navigation.openUrlFragment(
            context,
            context.getString(R.string.legal_web_page_trademark),
            ConfigManager.getConfig().getTrademarkUrl(), navFrom
        )
        return Unit
    }
    // endregion

    // region other listeners
    private fun logReportCancel(item: FeedItem, section: Section, navFrom: String, dialog: DialogInterface) {
        logReport(item, section, false, null, navFrom)
    }

    private fun logReportMenuCancel(item: FeedItem, section: Section, navFrom: String, dialog: DialogInterface) {
        logReport(item, section, false, null, navFrom)
    }

    /**
     * These adapters map row events onto the (muteDomain, muteAuthor) callback. Toggle variants
     * pass the row's selection, action variants pass true for their own kind, and the other flag
     * is always false.
     */
    private fun muteDomainToggle(actionButtonClicked: (Boolean, Boolean) -> Unit, selected: Boolean): Unit {
        actionButtonClicked.invoke(selected, false)
        return Unit
    }

    private fun muteAuthorAction(actionButtonClicked: (Boolean, Boolean) -> Unit, viewHolder: ActionItemViewHolder): Unit {
        actionButtonClicked(false, true)
        return Unit
    }

    private fun muteDomainAction(actionButtonClicked: (Boolean, Boolean) -> Unit, viewHolder: ActionItemViewHolder): Unit {
        actionButtonClicked(true, false)
        return Unit
    }

    private fun muteAuthorToggle(actionButtonClicked: (Boolean, Boolean) -> Unit, selected: Boolean): Unit {
        actionButtonClicked(false, selected)
        return Unit
    }

    /**
     * Shared by the select and mute buttons of related-topic rows; which set it edits depends on
     * the lambda that captured it.
     */
    private fun toggleTopicShowLess(topicStorage: MutableSet<FeedSectionLink>, topic: FeedSectionLink, selected: Boolean): Unit {
        if (selected) {
            topicStorage.add(topic)
        } else {
            topicStorage.remove(topic)
        }
        return Unit
    }

    private fun toggleSectionSelection(sections: MutableSet<Section>, section: Section, selected: Boolean): Unit {
        if (selected) {
            sections.add(section)
        } else {
            sections.remove(section)
        }
        return Unit
    }

    /**
     * Opens the section for a link tapped in the overflow header.
     */
    private fun launchTopicLink(context: Context, navFrom: String, link: ValidSectionLink): Unit {
        SectionLauncher.Factory.fromLink(link).startSectionActivity(context, navFrom)
        return Unit
    }
    // endregion
}
