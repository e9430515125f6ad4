/*
 * Entry points behind a feed item's action menu. Screen-opening actions build an intent or hand
 * the item to SocialActionHelper, while server-side actions go through the URL manager or content
 * API of FlipboardManager.instance. Removal and cover changes need the section's magazine target
 * and do nothing without one. Removal results are brought back to the main thread before the
 * section's list or the UI is touched, while cover changes only log a usage event with the
 * outcome.
 */
package flipboard.util

import android.app.Activity
import android.view.View
import app.feed.text.UiUtils
import app.rx.ApiSubscriber
import commentary.CommentContextItem
import commentary.CommentItem
import commentary.CommentaryPresenter
import commentary.CommentaryTab
import commentary.FlipAttribution
import dialog.AlertDialogBuilder
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlapApi2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import app.usage.UsageEvents
import app.math.subscribeOnIo

/**
 * The actions of a feed item that open a screen or change the item on the server: comments,
 * reflip, like, viewing the source, removing it from a magazine, making it the magazine's cover
 * and reporting it.
 */
object FeedItemActions {

    /**
     * Opens the comments of [item] (seen in [section]); [expandCaption] shows the item's whole
     * caption above them.
     */
    @JvmStatic
    fun comment(activity: Activity, section: Section, item: FeedItem, navFrom: String, expandCaption: Boolean, isMagazineSectionComments: Boolean) {
        // toCommentItem yields null when neither the flip nor the item has a social activity id,
        // or the item has no id; then no screen opens.
        val commentItem = toCommentItem(section, item, navFrom, isMagazineSectionComments) ?: return
        // Opens the commentary screen on its comments tab.
        activity.startActivity(CommentaryPresenter.createIntent(activity, commentItem, CommentaryTab.COMMENTS, expandCaption))
    }

    /** Opens the flip screen to flip [item] again into one of the user's magazines. */
    @JvmStatic
    fun reshare(activity: Activity, section: Section, item: FeedItem, navFrom: String, isMagazineSectionComments: Boolean) {
        // When the item arrived through a flip, that flip entry is what gets passed on instead of
        // the item.
        val flipped = item.flipAttributionItem ?: item
        SocialActionHelper.openItem(activity, "flipboard", section, flipped, navFrom, null, false)
    }

    /** Likes [item], or takes the like back when it is already liked on its own service. */
    @JvmStatic
    fun like(activity: Activity, section: Section, item: FeedItem, navFrom: String, isMagazineSectionComments: Boolean) {
        // The item's own service is passed so the like is toggled there.
        SocialActionHelper.toggleLike(activity, section, item, navFrom, null, item.service, false)
    }

    /** Opens the web page that [item] comes from. */
    @JvmStatic
    fun viewOnWeb(activity: Activity, item: FeedItem) {
        SocialActionHelper.openItemSource(activity, item)
    }

    /**
     * Asks, then removes [item] from the magazine [section]; once the server has done it the
     * item leaves the section's list and a toast confirms it.
     */
    @JvmStatic
    fun removeFromSection(activity: Activity, item: FeedItem, section: Section) {
        // Without a magazine target no dialog appears at all.
        val magazineTarget = section.meta.magazineTarget ?: return
        AlertDialogBuilder(activity)
            .setTitleRes(if (section.isGroup) R.string.action_sheet_remove_from_group else R.string.action_sheet_remove)
            .setMessageRes(R.string.are_you_sure)
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(R.string.remove_button) { _, _ ->
                val manager = FlipboardManager.instance
                // The item is removed on the server first; nothing changes locally until the
                // callback reports success.
                manager.urlManager().removeItemFromMagazine(manager.user, magazineTarget, item, object : FlapApi2.Callback<Map<String, Any>> {
                    override fun notifySuccess(result: Map<String, Any>) {
                        // Both outcomes hop to the main thread because they touch the section's
                        // item list and show toasts.
                        manager.runOnMainThread {
                            section.mutableItems.remove(item)
                            // Posts the FLAGGED_ITEM action event, so listeners on the user's
                            // event bus can drop the item too.
                            manager.user.eventBus.post(UserSession.ItemActionEvent(UserSession.ItemActionType.FLAGGED_ITEM, item))
                            UiUtils.showShortToastRes(activity, R.string.done_button)
                        }
                    }

                    override fun notifyFailure(msg: String?) {
                        // On failure the item stays in the list and only an error toast appears.
                        manager.runOnMainThread { UiUtils.showShortToastRes(activity, R.string.something_wrong_error_message) }
                    }
                })
            }
            .show()
    }

    /** Makes [item] the cover of the magazine [section], and logs the change. */
    @JvmStatic
    fun promoteToCover(item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        // Without a magazine target neither the request nor the usage event happens.
        val magazineTarget = section.meta.magazineTarget ?: return
        val manager = FlipboardManager.instance
        manager.urlManager().setMagazineCover(manager.user, magazineTarget, item, object : FlapApi2.Callback<Map<String, Any>> {
            override fun notifySuccess(result: Map<String, Any>) {
                // Success and failure both log the cover change, with success as 1 or 0.
                submitCoverUsage(section, item, method, navFrom, 1)
            }

            override fun notifyFailure(msg: String?) {
                submitCoverUsage(section, item, method, navFrom, 0)
            }
        })
    }

    /**
     * Builds a magazine edit event of type change_cover carrying the method, nav_from and the
     * 1-or-0 result, and submits it.
     */
    private fun submitCoverUsage(section: Section, item: FeedItem, method: UsageEvent.MethodEventData, navFrom: String, success: Int) {
        UsageEvents.createItemEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section, item, null)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.change_cover)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
    }

    /**
     * The comments screen's view of [item]: the flipped item with its caption, and the flip (the
     * person who flipped it, the magazine) when the item came in through one.
     */
    private fun toCommentItem(section: Section, item: FeedItem, navFrom: String, isMagazineSectionComments: Boolean): CommentItem? {
        val flip = item.flipAttributionItem
        val contextItem = item.primaryItem
        // The social id comes from the flip when there is one, else from the item; either missing
        // id ends the build with null.
        val socialId = (flip ?: item).socialActivityId ?: return null
        val itemId = item.id ?: return null
        // An item without a service falls back to the app's own service name.
        val service = item.service ?: "flipboard"
        val caption = contextItem.captionItem
        // Describes the primary item: its title, caption text and caption links, where links that
        // don't convert to valid section links are dropped; the last flag tells whether the item
        // came through a flip.
        val context = CommentContextItem(
            contextItem.title,
            caption?.text,
            caption?.sectionLinks?.mapNotNull { it.toValidSectionLink() },
            contextItem.getAuthorDisplayName(),
            contextItem.imageUrl,
            contextItem.isStatus,
            flip != null,
        )
        // Only flips get an attribution; its links are filtered the same way and the section's
        // title is passed in with them.
        val attribution = flip?.let {
            FlipAttribution(
                it.service,
                it.text,
                it.sectionLinks?.mapNotNull { link -> link.toValidSectionLink() },
                it.getAuthorDisplayName(),
                it.getAuthorImage()?.smallestAvailableUrl,
                section.title,
                it.dateCreated,
                contextItem.isStatus,
                false,
            )
        }
        val manager = FlipboardManager.instance
        // Commenting follows item.canReply, and the item counts as a magazine item when either the
        // caller says so or the section is a magazine.
        return CommentItem(
            userIsMissingFederation = false,
            allowCommenting = item.canReply,
            itemId = itemId,
            socialId = socialId,
            service = service,
            serviceBadgeUrl = manager.getServiceIcon(service, null),
            contextItem = context,
            flipAttribution = attribution,
            sectionIdToReportWhenFlagged = item.sectionIdToReportWhenFlagged,
            sectionRemoteId = section.remoteId,
            sectionTitle = section.title,
            isMagazine = isMagazineSectionComments || section.isMagazine,
            itemSectionGatewayId = item.sectionID,
            navFrom = navFrom,
        )
    }

    /** The confirmation before an item is reported to the server. */
    object ReportDialog {

        /**
         * Asks whether to report [item] for [type]; on yes the server is told (as seen in
         * [section]), the item is hidden when [hideItem], and [reportedListener] runs; on no,
         * [notReportedListener] runs.
         */
        @JvmStatic
        fun show(
            activity: Activity,
            section: Section,
            item: FeedItem,
            type: String,
            hideItem: Boolean,
            reportedListener: View.OnClickListener?,
            notReportedListener: View.OnClickListener?,
        ) {
            // Both buttons run a listener, with a null view since no view is clicked.
            AlertDialogBuilder(activity)
                .setTitleRes(R.string.report_inappropriate_title)
                .setMessageRes(R.string.are_you_sure)
                .setNegativeButton(R.string.cancel_button) { _, _ -> notReportedListener?.onClick(null) }
                .setPositiveButton(R.string.report_inappropriate_title) { _, _ ->
                    val manager = FlipboardManager.instance
                    // The report goes out on an IO thread and isn't awaited; ApiSubscriber
                    // receives its result. The item's own report section id is used when present,
                    // else the section's id.
                    manager.contentService.api
                        .flagItemWithType(item.socialActivityId, item.sectionIdToReportWhenFlagged ?: section.sectionId, item.sourceURL, type)
                        .subscribeOnIo()
                        .subscribe(ApiSubscriber())
                    // Hiding happens right away, before the server has answered the report.
                    if (hideItem) {
                        manager.user.eventBus.post(UserSession.ItemActionEvent(UserSession.ItemActionType.FLAGGED_ITEM, item))
                    }
                    // reportedListener runs even though the report may still be in flight.
                    reportedListener?.onClick(null)
                }
                .show()
        }
    }
}
