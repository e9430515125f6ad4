/*
 * Gathers the magazine and board actions of the section screens. It builds action sheets and
 * confirm dialogs, calls the content service for boards, invites, privacy, cover reset, home
 * favorites and deletion, and submits a usage event for each outcome. The menus lead into each
 * other: showSectionActionSheet offers showMagazineMenu to the magazine's author and adds the
 * shared items of addSectionMenuItems, whose choices go on to addSectionToHome,
 * deleteSectionDialog or deleteBoardWithDialog. Most network work runs as Rx chains that add retry
 * and defaults, report success as 1 and failure as 0, and subscribe with an ApiSubscriber. Loading
 * dialogs are shown before a request and closed from doFinally, so they go away on success and on
 * failure alike.
 */
package ads.reporting

import android.content.Context
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.annotation.StringRes
import app.ads2.ActionSheet
import app.ads2.UserCommentSeenStore
import dialog.AlertDialogBuilder
import flipboard.createMagazine.CreateCustomMagazineActivity
import sections.confirmDeleteSection
import app.ads2.MagazineCoverActions
import app.ads2.Navigation
import customfeed.CustomFeedPresenter
import dialog.ActionSheetBuilder
import dialog.DialogActionListener
import dialog.LoadingDialog
import app.editor.MagazineEditorActivity
import app.feed.text.UiUtils
import app.math.StringFormatter
import app.math.applyDefaults
import util.withRetry as wrapWithRetry
import app.rx.ApiSubscriber
import app.rx.Optional2
import app.rx.bind
import app.settings.FeatureSettingsFragment
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.NavTarget
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavParams
import flipboard.io.CacheManager
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlapApi2
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateError
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.toolbox.usage.UsageEvent.TargetId
import flipboard.util.SocialActionHelper
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * String resource id of the edit-description text, kept at top level so other code can read it
 * without a context.
 */
val editDescriptionRes: Int = R.string.magazine_editing_edit_description

// Looks up the board (smart magazine) that contains the magazine with the given remote id.
fun findSmartMagazine(remoteId: String): Observable<Optional2<TocSection>> {
    // Fetches every board of the user; the match against the magazine is done locally below, not
    // by the service.
    val boardsResponseObservable = FlipboardManager.instance.contentService.fetchBoards()
    // The first board with any magazine matching remoteId wins; no match or an empty result list
    // gives an empty Optional2. onErrorReturn turns a failed fetch into the same empty value, so
    // subscribers get a value rather than an error and treat "not found" and "failed" alike.
    return boardsResponseObservable.wrapWithRetry().applyDefaults().map { value: BoardsResponse ->
        Optional2(value.results.firstOrNull { it.magazines.any { Section.matchesRemoteId(remoteId, it.remoteid) } })
    }.onErrorReturn { Optional2<TocSection>(null) }
}

/**
 * Builds, but does not submit, a magazine-create event; callers may add fields and must call
 * submit themselves.
 */
fun createMagazineEvent(type: String, success: Int, navFrom: String?, magazineId: String?, magazineName: String?, magazineDescriptionLength: Int?): UsageEvent {
    val usageEvent = UsageEvent.create(EventAction.create, EventCategory.magazine)
    usageEvent.set(CommonEventData.type, type)
    usageEvent.set(CommonEventData.magazine_id, magazineId)
    usageEvent.set(CommonEventData.magazine_name, magazineName)
    // Records how many magazines the user has at the moment the event is built, not at the time of
    // the action it reports.
    usageEvent.set(CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
    usageEvent.set(CommonEventData.success, success)
    usageEvent.set(CommonEventData.nav_from, navFrom)
    // The tap_count field carries the description length here, so a 40-character description is
    // logged as tap_count 40; null leaves it unset.
    usageEvent.set(CommonEventData.tap_count, magazineDescriptionLength)
    return usageEvent
}

/**
 * Subscribes to this observable, which adds the section to home, and shows a loading dialog while
 * it runs. showErrorDialog only decides whether error UI appears; the failure usage event is sent
 * either way.
 */
fun Observable<*>.addSectionToHome(activity: FlipboardActivity, navFromForFavorite: String, section: Section, eventType: EventDataType, navMethod: MethodEventData, navFrom: String, showErrorDialog: Boolean = true) {
    val actionSheetBuilder = LoadingDialog()
    actionSheetBuilder.setMessage(R.string.loading)
    actionSheetBuilder.show(activity, "loading")
    // doFinally closes the loading dialog after success, error or disposal, so it never stays
    // open.
    bind(wrapWithRetry().applyDefaults(), activity)
            .doOnNext { submitEditUsage(section, eventType, navMethod, navFrom, 1) }
            .doOnError { throwable: Throwable ->
                submitEditUsage(section, eventType, navMethod, navFrom, 0)
                // When false, a failure is silent apart from the usage event.
                if (showErrorDialog) {
                    // InvalidStateError is the case handled by the favorites-full alert; any other
                    // error gets the generic retry-later dialog.
                    if (throwable is InvalidStateError) {
                        // Retry adding once the user has dealt with the alert
                        FavoritesFullDialog.showFavoritesFullAlert(activity, section.displayTitle) {
                            // Reloads the section and calls this function again with the same
                            // arguments, so the retry shows its own loading dialog and reports its
                            // own usage. A second failure can show the alert again.
                            CacheManager.loadSection(section, navFromForFavorite).addSectionToHome(activity, navFromForFavorite, section, eventType, navMethod, navFrom, showErrorDialog)
                        }
                    } else {
                        // Plain error dialog with no listener; it only tells the user to try again
                        // later.
                        val errorDialog = ActionSheetBuilder()
                        errorDialog.setTitle(R.string.compose_upload_failed_title)
                        errorDialog.setMessage(R.string.please_try_again_later)
                        errorDialog.show(activity, "error")
                    }
                }
            }.doFinally { actionSheetBuilder.dismiss() }
            .subscribe(ApiSubscriber())
}

/**
 * Asks the service for invite content and hands it to SocialActionHelper to send. Errors end at
 * the ApiSubscriber with no toast.
 */
private fun sendEmailInvite(activity: FlipboardActivity, accountName: String, magazineRemoteId: String, title: String, subtitle: String?, rootTopicId: String?, navFrom: String) {
    // The invite text is built on the server from the magazine id, title and root topic.
    val requestObservable = FlipboardManager.instance.contentService.getContributorInvite(activity, magazineRemoteId, title, null, true, rootTopicId)
    // The response is destructured: its first component is the email body and its second the
    // subject.
    requestObservable.doOnNext { (email, emailSubject) -> SocialActionHelper.sendContributorInvite(activity, accountName, title, email, emailSubject, magazineRemoteId, subtitle, navFrom) }.subscribe(ApiSubscriber())
}

/**
 * Magazines give no subtitle to the invite, unlike sendSectionInvite, which passes the section
 * subtitle.
 */
fun Magazine.shareMagazineInvite(activity: FlipboardActivity, rootTopicId: String?, navFrom: String) {
    sendContributorInvitation(activity, remoteid, title, null, rootTopicId, navFrom)
}

/**
 * With custom feeds on and their TOC entry off, the user picks between a magazine and a custom
 * feed. Every other flag combination goes straight to the magazine editor.
 */
fun showMagazineCreateOptions(activity: FlipboardActivity, addToHome: Boolean, navFrom: String, fromSectionId: String? = null) {
    if (FeatureSettingsFragment.isCustomFeedsEnabled && !FeatureSettingsFragment.isCustomFeedsTocEnabled) {
        val actionSheet = ActionSheet(activity)
        // Locale.ROOT keeps the upper-casing the same in every device language.
        actionSheet.setTitle(activity.getString(R.string.custom_feeds_mvp_selector_title).uppercase(Locale.ROOT))
        actionSheet.addResourceItem(R.string.make_a_magazine_title, R.string.make_a_magazine_for_collecting_subtitle) {
            activity.startActivity(MagazineEditorActivity.createFirstLaunchIntentForMagazine(activity, addToHome, navFrom, fromSectionId))
        }
        actionSheet.addResourceItem(R.string.custom_feeds_mvp_make_a_feed_title, R.string.custom_feeds_mvp_make_a_feed_description) {
            CustomFeedPresenter.start(activity, navFrom)
        }
        actionSheet.show()
    } else {
        // Same intent as the sheet's magazine item, so both paths open the editor alike.
        activity.startActivity(MagazineEditorActivity.createFirstLaunchIntentForMagazine(activity, addToHome, navFrom, fromSectionId))
    }
}

/**
 * Opens the board holding this section's magazine. If no board is found, or the lookup fails
 * (findSmartMagazine reports both as empty), the current user's profile opens instead.
 */
fun openSmartMagazine(context: Context, section: Section) {
    findSmartMagazine(section.remoteId).doOnNext {
        val tocSection = it.value
        if (tocSection != null) {
            SectionLauncher.fromToc(tocSection).launchSection(context, "magazine_view")
        } else {
            Navigation.openCurrentUserProfile(context, "magazine_view")
        }
    }.subscribe(ApiSubscriber())
}

/**
 * Resets the cover through MagazineCoverActions and reports the result as a change_cover edit.
 * Only success is shown to the user; failure is logged and reported.
 */
fun resetMagazineCover(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) {
    MagazineCoverActions.resetCover(magazine, object : FlapApi2.Callback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            MagazineCoverActions.log.d("successfully reset the cover: $result")
            submitEditUsage(section, EventDataType.change_cover, navMethod, navFrom, 1)
            // lifecycleScope runs the toast on the main thread whatever thread the callback uses,
            // and skips it once the activity is destroyed.
            flipboardActivity.lifecycleScope.launch {
                UiUtils.showShortToastRes(flipboardActivity, R.string.action_sheet_reset_cover)
            }
        }

        // No user-facing message here; the failure shows only in the log and in the usage event.
        override fun onFailure(message: String) {
            MagazineCoverActions.log.d("resetting the magazine cover has failed: $message")
            submitEditUsage(section, EventDataType.change_cover, navMethod, navFrom, 0)
        }
    })
}

/**
 * Without boardInfo, every board field is null and only type, success, nav_from and the magazine
 * count are sent.
 */
fun submitSectionUsage(type: String, success: Int, navFrom: String?, boardInfo: TocSection? = null) {
    // target_id lists the board's subsection ids joined by commas, e.g. subsections a1 and b2 give
    // "a1,b2".
    val event = createMagazineEvent(type, success, navFrom, boardInfo?.remoteid, boardInfo?.title, boardInfo?.description?.length)
            .set(CommonEventData.section_id, boardInfo?.remoteid)
            .set(CommonEventData.target_id, boardInfo?.subsections?.joinToString(",") { it.remoteid })
    event.submit()
}

/**
 * Sections pass their own subtitle; their title may be null, in which case
 * sendContributorInvitation shows an error toast.
 */
fun sendSectionInvite(activity: FlipboardActivity, section: Section, rootTopicId: String?, navFrom: String) {
    sendContributorInvitation(activity, section.remoteId, section.displayTitle, section.sectionSubtitle, rootTopicId, navFrom)
}

/** Invites contributors to the magazine shown by [section]; same as [sendSectionInvite]. */
fun inviteContributors(activity: FlipboardActivity, section: Section, rootTopicId: String?, navFrom: String) =
    sendSectionInvite(activity, section, rootTopicId, navFrom)

/** Invites contributors to [magazine]; same as [shareMagazineInvite]. */
fun inviteContributors(magazine: Magazine, activity: FlipboardActivity, rootTopicId: String?, navFrom: String) =
    magazine.shareMagazineInvite(activity, rootTopicId, navFrom)

/**
 * Shared path of both invite entry points. It needs an account and a title, and fills a missing
 * root topic from the board holding the magazine.
 */
private fun sendContributorInvitation(activity: FlipboardActivity, magazineRemoteId: String, title: String?, subtitle: String?, rootTopicId: String?, navFrom: String) {
    // Looks up the account under the fixed key "flipboard"; without it no invite can be sent.
    val account = FlipboardManager.instance.user.accountForMagazine("flipboard")
    // A null title also stops here, as the invite request needs one.
    if (account == null || title == null) {
        // Toasts are posted through lifecycleScope so they run on the main thread and are dropped
        // if the activity is gone.
        activity.lifecycleScope.launch { UiUtils.showShortToastRes(activity, R.string.share_error_generic) }
    } else if (rootTopicId.isNullOrBlank()) {
        // No root topic given: take it from the board that contains this magazine
        findSmartMagazine(magazineRemoteId).doOnNext { sendEmailInvite(activity, account.name, magazineRemoteId, title, subtitle, it.value?.rootTopic?.remoteid, navFrom) }.subscribe(ApiSubscriber())
    } else {
        // A non-blank root topic is used as given, with no board lookup.
        sendEmailInvite(activity, account.name, magazineRemoteId, title, subtitle, rootTopicId, navFrom)
    }
}

/**
 * Logs an email invite. remoteId fills both section_id and magazine_id, and target_id is always
 * email.
 */
fun submitInviteUsage(eventAction: EventAction, remoteId: String?, partnerId: String?, inviteLink: String?, navFrom: String?) {
    UsageEvent.create(eventAction, EventCategory.general)
            .set(CommonEventData.section_id, remoteId)
            .set(CommonEventData.magazine_id, remoteId)
            .set(CommonEventData.partner_id, partnerId)
            .set(CommonEventData.url, inviteLink)
            .set(CommonEventData.target_id, TargetId.email)
            .set(CommonEventData.nav_from, navFrom).submit()
}

/**
 * Logs "private_mag" for privateMagazine and "public_mag" for any other visibility, as a
 * magazine-create event.
 */
fun submitMagazineVisibilityUsage(magazineVisibility: MagazineVisibility, success: Int, navFrom: String?, magazineDescriptionLength: Int?, magazineId: String? = null, magazineName: String? = null) {
    // Built and submitted at once, so callers cannot add fields.
    createMagazineEvent(if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag", success, navFrom, magazineId, magazineName, magazineDescriptionLength).submit()
}

/**
 * Common edit event for a section; callers pass success 1 on success and 0 on failure. navMethod
 * may be null.
 */
fun submitEditUsage(section: Section, type: EventDataType, navMethod: MethodEventData?, navFrom: String, success: Int) {
    val usageEvent = UsageEvents.createSectionEvent(EventCategory.magazine, EventAction.edit, section)
    usageEvent.set(CommonEventData.type, type)
    usageEvent.set(CommonEventData.method, navMethod)
    usageEvent.set(CommonEventData.nav_from, navFrom)
    usageEvent.set(CommonEventData.success, success)
    usageEvent.submit()
}

/** Extension form of [submitEditUsage] for this section. */
@JvmName("submitSectionEditUsage")
fun Section.submitEditUsage(type: EventDataType, navMethod: MethodEventData?, navFrom: String, success: Int) =
    submitEditUsage(this, type, navMethod, navFrom, success)

/**
 * Logs a magazine view of the section.
 */
fun submitSectionViewUsage(section: Section) {
    // number_items counts only the feed items that are not the section cover; a feed of one cover
    // and 5 items logs 5.
    val usageEvent = UsageEvent.create(EventAction.click, EventCategory.general)
            .set(CommonEventData.type, section.sectionType)
            .set(CommonEventData.method, MethodEventData.magazine_view)
            .set(CommonEventData.number_items, section.feedItems.filterNot { it.isSectionCover }.size)
            .set(CommonEventData.section_id, section.remoteId)
    usageEvent.submit()
}

fun showSectionActionSheet(flipboardActivity: FlipboardActivity, section: Section, showShare: Boolean, navMethod: MethodEventData, navFrom: String) {
    // Looks up the magazine that this section targets among the user's magazines; it is null if
    // the user has none with that target.
    val magazine = FlipboardManager.instance.user.findMagazine(section.tocSection.magazineTarget)
    val actionSheet = ActionSheet.create(flipboardActivity)
    // The edit item appears only when the current user wrote the magazine.
    if (magazine != null && magazine.author?.userid == FlipboardManager.instance.user.currentUserId) {
        // The magazine title fills the placeholder of the format string.
        val str = StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), magazine.title)
        // Opens showMagazineMenu, which holds the owner-only actions.
        actionSheet.addTextItem(str) {
            showMagazineMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
    // Share needs both the caller's flag and a public magazine.
    if (showShare && section.isPublicMagazine) {
        val str = R.string.share_button
        actionSheet.addResourceItem(str) {
            // "magazine_header" is the fixed navigation source passed to the share action.
            FeedActionsHandler.share(SectionNavParams(flipboardActivity, section, "magazine_header"),
                    NavTarget.SectionNavTarget(section))
        }
    }
    // Adds the home and delete items, with delete still limited to boards and magazines owned by
    // the user.
    actionSheet.addSectionMenuItems(flipboardActivity, section, navMethod, navFrom)
    // Only sections with a federated name get the copy-handle item.
    section.tocSection.magazineFederatedName?.let { magazineFederatedName ->
        val str = flipboardActivity.getString(R.string.federated_handle_copy)
        val drawable = UiUtils.getDrawableNonNull(flipboardActivity, R.drawable.ic_service_fediverse)
        // The handle is shown as the item's subtitle and copied unchanged.
        actionSheet.addTextItem(str, magazineFederatedName, icon = drawable) {
            UiUtils.copyToClipboard(flipboardActivity, magazineFederatedName)
        }
    }
    // Items appear in the order added: edit, share, home, delete, federated handle.
    actionSheet.show()
}

/**
 * Used by deleteSectionDialog when there is no magazine target or the home removal fails.
 */
fun showDeleteFailedError(context: Context) {
    // Short toast with no retry offered.
    UiUtils.showShortToastRes(context, R.string.flip_error_delete_failed)
}

/**
 * Shows a single switch that turns a magazine private or public; checked means private, so its
 * starting state is the opposite of isMagazineVisible.
 */
fun showPrivacyToggle(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) {
    // Set when a privacy update fails, so the failure is reported once the request finishes
    var editFailed = false
    val actionSheet = ActionSheet.create(flipboardActivity)
    // The switch comes from the privacy_item layout and is placed in the sheet as a custom view
    // before showing.
    val privacyView = actionSheet.inflateView(R.layout.privacy_item)
    val switchCompat = privacyView.findViewById<SwitchCompat>(R.id.magazine_action_privacy_toggle)
    // Starts checked for a private magazine and unchecked for a public one.
    switchCompat.isChecked = !magazine.isMagazineVisible
    // The listener also fires when the error path below flips the switch back.
    switchCompat.setOnCheckedChangeListener { buttonView, _ ->
        if (magazine.isMagazineVisible == switchCompat.isChecked) {
            val loadingDialog = LoadingDialog()
            loadingDialog.setMessage(R.string.editing_magazine_progress_text)
            loadingDialog.show(flipboardActivity.supportFragmentManager, "editing_magazine")
            // Reads the switch state after the change: checked requests private, unchecked public.
            val visibility = if (buttonView.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
            val flapClient = FlipboardManager.instance.contentService.flapClient

            // The update resends title, description (empty when null) and the invite setting, so
            // only the visibility changes.
            val obs = flapClient.updateMagazine(magazine.magazineTarget, visibility.key, magazine.title, magazine.description
                    ?: "", magazine.magazineContributorsCanInviteOthers)
            obs.wrapWithRetry().applyDefaults()
                    .doOnNext {
                        if (visibility == MagazineVisibility.publicMagazine) {
                            FlipboardManager.instance.user.updateWithPublicMagazine(magazine.magazineTarget)
                        } else {
                            FlipboardManager.instance.user.updateWithPrivateMagazine(magazine.magazineTarget)
                        }
                        submitEditUsage(section, EventDataType.edit_privacy, navMethod, navFrom, 1)
                    }
                    .doOnError {
                        editFailed = true
                        // HTTP 403 means the user can no longer edit privacy, so the switch is
                        // disabled and left where the user moved it.
                        if ((it as? retrofit2.HttpException)?.code() == 403) {
                            UiUtils.showShortToastRes(flipboardActivity, R.string.lost_edit_permissions_privacy)
                            buttonView.isEnabled = false
                        } else {
                            UiUtils.showShortToastRes(flipboardActivity, R.string.privacy_edit_error)
                            // Any other error flips the switch back; the guard above stops this
                            // from sending another update.
                            buttonView.isChecked = !buttonView.isChecked
                        }
                    }
                    .doFinally {
                        // Success was reported in doOnNext, so only failure is reported here, once
                        // per request.
                        if (editFailed) {
                            submitEditUsage(section, EventDataType.edit_privacy, navMethod, navFrom, 0)
                        }
                        // The dismiss is skipped when the activity is no longer active.
                        if (flipboardActivity.isActive) {
                            loadingDialog.dismiss()
                        }
                    }
                    .subscribe(ApiSubscriber())
        }
    }
    // The custom view must be set before show for the switch to appear.
    actionSheet.setCustomView(privacyView)
    actionSheet.show()
}

/**
 * Owner menu of a magazine: edit, contributors, cover reset, privacy and delete, plus the
 * federated handle when there is one.
 */
fun showMagazineMenu(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) {
    val actionSheet = ActionSheet.create(flipboardActivity)
    actionSheet.addTextItem(flipboardActivity.getString(R.string.edit_magazine_title)) {
        // Opens the full editor with this section and magazine and the same navigation data.
        flipboardActivity.startActivity(MagazineEditorActivity.createMagazineEditorIntent(flipboardActivity, section, magazine, navMethod, navFrom))
    }
    actionSheet.addTextItem(flipboardActivity.getString(R.string.magazine_menu_edit_contributors)) {
        // Contributors are found by the section's remote id, not the magazine target.
        Navigation.openContributors(flipboardActivity, section.remoteId, navFrom)
    }
    actionSheet.addTextItem(flipboardActivity.getString(R.string.action_sheet_reset_cover)) {
        resetMagazineCover(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    actionSheet.addTextItem(flipboardActivity.getString(R.string.magazine_menu_privacy)) {
        showPrivacyToggle(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    // The delete item uses the tertiary text color and names the section in its subtitle.
    actionSheet.addTextItem(flipboardActivity.getString(R.string.action_sheet_delete_section), StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.displayTitle), color = UiUtils.resolveThemeColor(flipboardActivity, R.attr.textTertiary)) {
        // The magazine's own target is passed, so the default lookup of deleteSectionDialog is not
        // used.
        deleteSectionDialog(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget)
    }
    section.tocSection.magazineFederatedName?.let { magazineFederatedName ->
        val str = flipboardActivity.getString(R.string.federated_handle_copy)
        val drawable = UiUtils.getDrawableNonNull(flipboardActivity, R.drawable.ic_service_fediverse)
        actionSheet.addTextItem(str, magazineFederatedName, icon = drawable) {
            UiUtils.copyToClipboard(flipboardActivity, magazineFederatedName)
        }
    }
    // The sheet is shown first; the tip flag and the enter event follow right after.
    actionSheet.show()
    // Marks the magazine settings tip as seen.
    onMagazineSettingsShown(section, navFrom)
    // Logs that the user entered magazine settings for this section.
    val usageEvent = UsageEvent.create(EventAction.enter, EventCategory.general)
            .set(CommonEventData.type, CommonEventData.magazine_settings)
            .set(CommonEventData.section_id, section.remoteId)
    usageEvent.submit()
}

/**
 * Adds the home item (remove or add, by favorite state) and, where allowed, the delete item to a
 * sheet built by the caller. allowShowDeleteAction lets callers hide delete even when the owner
 * rule would allow it.
 */
fun ActionSheet.addSectionMenuItems(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String, allowShowDeleteAction: Boolean = true) {
    // Favorite state is read when the sheet is built, not when the item is tapped.
    if (CacheManager.isFavorite(section)) {
        addTextItem(flipboardActivity.getString(R.string.action_sheet_remove_from_home), StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_remove_from_home_subtitle_format), section.displayTitle),
                color = UiUtils.resolveThemeColor(flipboardActivity, R.attr.textTertiary)) {
            // Removing from home asks for confirmation first; cancel does nothing.
            val dialogBuilder = ActionSheetBuilder()
            dialogBuilder.setTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
            dialogBuilder.setPositiveButton(R.string.remove_button)
            dialogBuilder.setNegativeButton(R.string.cancel_button)
            dialogBuilder.setListener(object : DialogActionListener() {
                override fun onPositive(dialog: DialogFragment) {
                    super.onConfirm(dialog)
                    // Removal is fire-and-forget: no loading dialog, usage event or error UI here.
                    CacheManager.removeFavorite(section, navFrom).wrapWithRetry().applyDefaults().subscribe(ApiSubscriber())
                }
            })
            dialogBuilder.show(flipboardActivity, "remove_from_home")
        }
    } else {
        // Adding needs no confirmation; addSectionToHome shows progress and errors.
        addResourceItem(R.string.action_sheet_add_to_home) {
            // "toc" is used both as the load source and as the favorite's nav_from.
            CacheManager.loadSection(section, "toc").addSectionToHome(flipboardActivity, "toc", section, EventDataType.add_to_home, navMethod, navFrom)
        }
    }
    // Only boards and magazines owned by the current user can be deleted
    if (!allowShowDeleteAction || !section.isBoard && FlipboardManager.instance.user.findMagazine(section.tocSection.magazineTarget)?.author?.userid != FlipboardManager.instance.user.currentUserId) {
        // This reads as !allow || (!isBoard && notOwner): a board keeps delete whenever deletion
        // is allowed, while any other section needs the current user to be its magazine's author.
        return
    }
    addTextItem(flipboardActivity.getString(R.string.action_sheet_delete_section), StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.displayTitle),
            color = UiUtils.resolveThemeColor(flipboardActivity, R.attr.textTertiary)) {
        // Boards and magazines are deleted along different paths.
        if (section.isBoard) {
            // Passes section.boardId; deleteBoardWithDialog falls back to the remote id when it is
            // null.
            deleteBoardWithDialog(section, flipboardActivity, section.boardId, navMethod, navFrom)
        } else {
            deleteSectionDialog(flipboardActivity, section, navMethod, navFrom)
        }
    }
}

/**
 * Asks before deleting a magazine. By default the target is looked up from the user's magazine for
 * this section, when the function is called, not when the user confirms.
 */
fun deleteSectionDialog(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String, magazineTarget: String? = FlipboardManager.instance.user.magazineFor(section.remoteId)?.magazineTarget) {
    val dialogBuilder = ActionSheetBuilder()
    dialogBuilder.setTitle(flipboardActivity.getString(R.string.delete_section_alert_title))
    dialogBuilder.setMessage(StringFormatter.format(flipboardActivity.getString(R.string.delete_section_alert_message_format), section.displayTitle))
    dialogBuilder.setPositiveButton(R.string.delete_button)
    dialogBuilder.setNegativeButton(R.string.cancel_button)
    dialogBuilder.setListener(object : DialogActionListener() {
        override fun onPositive(dialog: DialogFragment) {
            super.onConfirm(dialog)
            // With no target there is nothing to delete, so the user sees the delete-failed toast.
            if (magazineTarget.isNullOrEmpty()) {
                showDeleteFailedError(flipboardActivity)
                return
            }
            // A favorite is first taken off home, and the magazine is deleted only after that
            // succeeds.
            if (CacheManager.isFavorite(section)) {
                // Take the section off the home feed before deleting it
                val loadingDialog = LoadingDialog()
                loadingDialog.setMessage(R.string.loading)
                loadingDialog.show(flipboardActivity, " delete_magazine")

                // "profile" is reported as the source of the home removal.
                val obs = CacheManager.removeFavorite(section, "profile")
                // If the removal fails, only the error toast shows and the magazine is kept;
                // doOnNext deletes it only after a successful removal.
                bind(obs.wrapWithRetry().applyDefaults(), flipboardActivity)
                        .doOnError { showDeleteFailedError(flipboardActivity) }
                        .doOnNext { MagazineCoverActions.deleteMagazine(flipboardActivity, magazineTarget) }
                        .doFinally {
                            // Closes the loading dialog whatever the removal result.
                            loadingDialog.dismiss()
                        }
                        .subscribe(ApiSubscriber())
            } else {
                // Not on home, so the magazine is deleted at once with no loading dialog here.
                MagazineCoverActions.deleteMagazine(flipboardActivity, magazineTarget)
            }
        }
    })
    // The dialog is shown through the activity's supportFragmentManager under its own tag.
    dialogBuilder.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
}

/** Asks to delete the board [section] ([boardId]) and deletes it once confirmed. */
fun deleteBoardWithDialog(section: Section, flipboardActivity: FlipboardActivity, boardId: String?, navMethod: MethodEventData, navFrom: String) {
    // Falls back to the section's remote id when boardId is null; the completion callback ignores
    // both arguments.
    confirmDeleteSection(section, flipboardActivity, boardId ?: section.remoteId, navMethod, navFrom) { _, _ -> }
}

/** The magazine's settings menu is on screen: its tip need not be offered any more. */
fun onMagazineSettingsShown(section: Section, navFrom: String) {
    UserCommentSeenStore.setHasSeen("magazine_settings", true)
}

/** Dialog helpers of the magazine and board screens. */
object MagazineHelper {
    /** Gives the dialog [titleRes] as its title, upper case as the app's dialog titles are. */
    @JvmStatic
    fun withTitle(builder: AlertDialogBuilder, @StringRes titleRes: Int): AlertDialogBuilder = builder.setTitleRes(titleRes)

    /** Same as the top-level [ads.reporting.openSmartMagazine]. */
    @JvmStatic
    fun openSmartMagazine(context: Context, section: Section) = ads.reporting.openSmartMagazine(context, section)

    /** Same as the top-level [ads.reporting.submitSectionViewUsage]. */
    @JvmStatic
    fun submitSectionViewUsage(section: Section) = ads.reporting.submitSectionViewUsage(section)

    /** Same as the top-level [ads.reporting.submitSectionUsage]. */
    @JvmStatic
    fun submitSectionUsage(type: String, success: Int, navFrom: String?, boardInfo: TocSection? = null) =
        ads.reporting.submitSectionUsage(type, success, navFrom, boardInfo)

    /** Same as the top-level [ads.reporting.showMagazineMenu]. */
    @JvmStatic
    fun showMagazineMenu(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) =
        ads.reporting.showMagazineMenu(flipboardActivity, section, magazine, navMethod, navFrom)

    /**
     * Opens the screen that makes a group magazine for the topic [rootTopicId] of [section]; the
     * magazine is named after the section to start with.
     */
    @JvmStatic
    fun startMagazineCreateFor(activity: FlipboardActivity, section: Section, rootTopicId: String, navFrom: String) {
        // The section's title and remote id go to the create screen together with the root topic,
        // and REQUEST_CREATE_GROUP_MAGAZINE is passed as the request code.
        CreateCustomMagazineActivity.launch(
            activity,
            CreateCustomMagazineActivity.MagazineType.GroupMagazine,
            false,
            navFrom,
            REQUEST_CREATE_GROUP_MAGAZINE,
            rootTopicId = rootTopicId,
            boardTitle = section.displayTitle,
            sectionId = section.remoteId,
        )
    }

    /** The request code of the group magazine screen opened by [startMagazineCreateFor]. */
    const val REQUEST_CREATE_GROUP_MAGAZINE = 1339
}
