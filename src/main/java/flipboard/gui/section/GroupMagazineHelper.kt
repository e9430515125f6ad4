/*
 * Top-level helpers for magazine membership flows started from a section screen: leaving a
 * magazine's contributor list, a one-time snackbar prompt for group magazines, accepting
 * contributor invites, and attaching a magazine to a topic board. The prompt list is a JSON string
 * list read through SettingsPreferences and written through FlipboardManager's sharedPreferences
 * under the same key, so every change is a load, modify, save cycle. Invite acceptance runs the
 * network call on the IO dispatcher inside the activity's lifecycle scope. On success it runs
 * onInviteAccepted to refresh user state before the caller's callback. A pending account first
 * goes through a login dialog and login screen.
 */
package flipboard.gui.section

import ads.reporting.MagazineHelper
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.reflect.TypeToken
import dialog.ActionSheetBuilder
import dialog.DialogActionListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.EduSheetDialog
import flipboard.io.CacheManager
import flipboard.json.Json
import flipboard.model.Invite
import flipboard.service.UserSession as BackgroundTasks
import flipboard.service.BoardRequest
import flipboard.service.FeedUpdater
import flipboard.service.FlapApi2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent
import app.ads2.SignInManager
import app.ads2.UiHelper
import invites.SectionInviteStore
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import flipboard.activities.LoginResult
import app.rx.ApiSubscriber
import app.math.RxUtils
import app.feed.text.UiUtils

/**
 * Shows a confirmation sheet only when the current user owns a matching magazine with a target and
 * appears in the section's contributors by uid; otherwise it returns without any UI.
 */
fun tryRemoveSelfFromContributors(activity: FlipboardActivity, section: Section) {
	val remoteId = section.remoteId
	// Magazine lookups use the "auth/" form, so "abc" becomes "auth/abc" while "auth/abc" is left
	// unchanged.
	val fullRemoteId = if (!remoteId.startsWith("auth/")) "auth/$remoteId" else remoteId
	val magazineItem = FlipboardManager.instance().user.findMagazineByRemoteId(fullRemoteId) ?: return
	val magazineTarget = magazineItem.magazineTarget ?: return
	val selfContributor =
		section.contributors?.firstOrNull { it.userid == FlipboardManager.instance().user.uid }
	if (selfContributor != null) {
		ActionSheetBuilder().apply {
			setTitle(R.string.action_sheet_remove_self_from_contributors)
			setMessage(String.format(activity.getString(R.string.remove_self_from_contributors_alert_message_format), section.displayTitle))
			setPositiveButton(R.string.remove_button)
			setNegativeButton(R.string.cancel_button)
			listener = object : DialogActionListener() {
				override fun onPositive(dialog: DialogFragment) {
					section.removeSelfAsContributor(magazineTarget, selfContributor,
						object : FlapApi2.Callback<Map<String, Any>> {
							override fun onSuccess(result: Map<String, Any>) {
								FlipboardManager.instance().user.fetchMagazines()
								// A still-visible magazine is refreshed in place; otherwise the
								// screen no longer has content to show, so the activity is
								// finished, but only when it is in the foreground.
								if (magazineItem.isMagazineVisible) {
									FeedUpdater.refreshSectionForced(section, false, false)
								} else {
									if (activity.isInForeground()) {
										FlipboardManager.instance().runOnMainThread {
											activity.finish()
										}
									}
								}
							}

							override fun notifyFailure(msg: String?) {
								// lifecycleScope runs on the main dispatcher, so the toast is
								// shown on the UI thread even though the callback may arrive
								// elsewhere.
								activity.lifecycleScope.launch {
									UiUtils.showShortToastRes(activity,
										R.string.please_try_again_later)
								}
							}
						})
				}
			}
		}.show(activity, "remove_self_from_contributors")
	}
}

/**
 * Each stored remoteId is prompted at most once: its entry is removed and saved as soon as the
 * snackbar is shown, whether or not the user taps View.
 */
fun promptGroupMagazineIfNeeded(activity: FlipboardActivity, section: Section) {
	val promptList = loadPromptList()
	if (promptList.isEmpty()) {
		return
	}
	for (i in promptList) {
		if (i == section.remoteId) {
			UiHelper.showSnackbarWithAction(activity.rootView,
				activity,
				R.string.group_magazine_prompt_message,
				R.string.view) {
				MagazineHelper.openSmartMagazine(activity, section)
				MagazineHelper.submitSectionViewUsage(section)
			}
			// Removing from the list during the for loop is only safe because break follows
			// immediately; continuing the iteration would throw ConcurrentModificationException.
			promptList.remove(section.remoteId)
			savePromptList(promptList)
			break
		}
	}
}

/**
 * The usage event is submitted before the target and token are checked; if either is null, nothing
 * further happens, with no callback and no alert.
 */
private fun acceptContributorInvite(activity: FlipboardActivity, section: Section, invite: Invite, onSuccess: () -> Unit) {
	val action = UsageEvent.EventAction.accept_contributor_invite
	UsageEvent.create(action, UsageEvent.EventCategory.general)
		.set(UsageEvent.CommonEventData.section_id, section.remoteId)
		.set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
		.submit()
	activity.lifecycleScope.launch(Dispatchers.Main) {
		val magId = invite.magazineTarget
		val token = invite.inviteToken
		if (magId != null && token != null) {
			// The invite is accepted on the IO dispatcher; onSuccess and the failure alert then
			// run back on the main thread.
			val result = withContext(Dispatchers.IO) {
				SectionInviteStore.instance().acceptInvite(activity, magId, token)
			}
			// A null result counts as failure, and a null error message falls back to the default
			// alert text in showInviteAlert.
			if (result?.isSuccess == true) {
				onSuccess()
			} else {
				showInviteMessage(activity, result?.errorMessage())
			}
		}
	}
}

/**
 * An inviteId unknown to SectionInviteStore is ignored silently. The caller's onSuccess is wrapped
 * so that onInviteAccepted always runs before it.
 */
fun acceptInvite(activity: FlipboardActivity, section: Section, inviteId: String, onSuccess: () -> Unit) {
	val successAction = { acceptInviteAndNotify(activity, inviteId, section, onSuccess) }
	val invite = SectionInviteStore.instance().getInvite(inviteId)
	if (invite != null) {
		// With a pending account, acceptance is deferred until after the logged-out dialog and a
		// successful login.
		if (SignInManager.hasPendingAccount()) {
			showLoggedOutInviteDialog(activity, invite) {
				acceptContributorInviteAfterLogin(activity, section, invite, successAction)
			}
		} else {
			acceptContributorInvite(activity, section, invite, successAction)
		}
	}
}

private fun acceptInviteAndNotify(
	activity: FlipboardActivity,
	inviteId: String,
	section: Section,
	onSuccess: () -> Unit
) {
	// User state is refreshed and the confirmation sheet is shown before the caller's onSuccess
	// runs.
	onInviteAccepted(activity, inviteId, section)
	onSuccess()
}

private fun acceptContributorInviteAfterLogin(activity: FlipboardActivity, section: Section, invite: Invite, onSuccess: () -> Unit) {
	acceptContributorInvite(activity, section, invite, onSuccess)
}

/**
 * Converts the add-magazine call into a status stream: a successful response becomes 1 and an
 * error becomes 0, so the returned Observable never errors. For example, a failed request emits 0,
 * and the associate_board event records success=0.
 */
private fun updateBoardMagazines(boardSection: Section, magazineSection: Section, rootTopicId: String): Observable<Int> {
	val observable = RxUtils.ioToMain(
		FlipboardManager.instance().contentService.flapApi().updateBoardAddMagazines(
			boardSection.boardId,
			listOf(magazineSection.remoteId),
			boardSection.tocSection.version)
	).map { 1 }
		.onErrorReturn { 0 }
		.doOnNext { success: Int ->
			val usageEvent = UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
			usageEvent.set(UsageEvent.CommonEventData.type, if (magazineSection.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
			usageEvent.set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
			usageEvent.set(UsageEvent.CommonEventData.target_id, rootTopicId)
			usageEvent.set(UsageEvent.CommonEventData.section_id, boardSection.remoteId)
			usageEvent.set(UsageEvent.CommonEventData.success, success)
			usageEvent.submit()
		}
	return observable
}

/**
 * The SharedPreferences apply() call writes asynchronously, so the call returns before the data
 * reaches disk.
 */
private fun savePromptList(promptList: MutableList<String>) {
	val json = Json.toJson(promptList)
	FlipboardManager.instance().sharedPreferences.edit().putString("group_magazine_prompt_list", json).apply()
}

/**
 * A missing or blank preference yields a fresh empty ArrayList, which callers may mutate and save
 * back.
 */
private fun loadPromptList(): MutableList<String> {
	val json = SettingsPreferences.settingsPreferences.getString("group_magazine_prompt_list", null)
	if (!json.isNullOrBlank()) {
		return Json.fromStringList(json, object : TypeToken<List<String>>() {})!!
	}
	return ArrayList()
}

/**
 * Looks up the user's boards for one whose root topic matches rootTopicId. If one exists, the
 * magazine is added to it. Otherwise a board is created first, queued for sync, recorded in usage
 * and cached, and then the magazine is added.
 */
fun addBoardForTopic(
	activity: FlipboardActivity,
	magazineSection: Section,
	rootTopicId: String,
	userId: String?
) {
	RxUtils.ioToMain(FlipboardManager.instance().contentService.boards())
		.flatMap { boardsResponse ->
			val existingBoard = boardsResponse.results.firstOrNull {
				it.rootTopic?.remoteid == rootTopicId
			}
			// Wrapping the existing board in a Section provides the boardId and tocSection version
			// that updateBoardMagazines sends.
			if (existingBoard != null) {
				updateBoardMagazines(Section(existingBoard), magazineSection, rootTopicId)
			} else {
				// first() throws when the create response has no results, which sends the chain to
				// the doOnError branch below.
				RxUtils.subscribeOnIo(FlipboardManager.instance().contentService.flapApi()
					.createBoardWithTopic(userId, rootTopicId, listOf(rootTopicId)).map { Section(it.results.first()) })
					.flatMap { boardSection ->
						BackgroundTasks.taskQueue.enqueue(BoardRequest(FlipboardManager.instance().user, boardSection.remoteId))
						MagazineHelper.submitSectionUsage("topical_board", 1, "home_carousel", boardSection.tocSection)
						CacheManager.save(boardSection, "board_creation").subscribe(ApiSubscriber())
						updateBoardMagazines(boardSection, magazineSection, rootTopicId)
					}.doOnError {
						// Board creation failure is recorded with a 0 success value and no
						// tocSection.
						MagazineHelper.submitSectionUsage("topical_board", 0, "home_carousel")
					}
			}
		}
		.doOnComplete { openMagazineCreate(activity, magazineSection, rootTopicId) }
		.subscribe(ApiSubscriber())
}

private fun openMagazineCreate(activity: FlipboardActivity, section: Section, rootTopicId: String) {
	MagazineHelper.startMagazineCreateFor(activity, section, rootTopicId, "magazine_create")
}

private fun onInviteAccepted(activity: FlipboardActivity, inviteId: String, section: Section) {
	// On a first launch, accepting an invite also completes onboarding by marking first launch
	// done and loading default sections.
	if (FlipboardManager.instance().isFirstLaunch()) {
		FlipboardManager.instance().markFirstLaunchDone()
		FlipboardManager.instance().user.loadDefaultSections()
	}
	FlipboardManager.instance().user.fetchMagazines()
	// The invite is removed from the store so the same inviteId is not offered again.
	SectionInviteStore.instance().removeInvite(inviteId)
	FeedUpdater.refreshSectionForced(section, true, false)

	ActionSheetBuilder().apply {
		setTitle(R.string.accept_invite_success_title)
		setMessageRes(R.string.accept_invite_success_subtitle)
		setPositiveButton(R.string.accept_invite_success_positive_button)
	}.show(activity.supportFragmentManager, "invite_accepted_cta")
}

/**
 * An id that is not in the list leaves the list unchanged, but it is still written back.
 */
fun removeFromPromptList(remoteId: String) {
	val promptList = loadPromptList()
	promptList.remove(remoteId)
	savePromptList(promptList)
}

private fun showInviteMessage(activity: FlipboardActivity, displayMessage: String?) {
	activity.runOnUiThread {
		showInviteAlert(activity, displayMessage)
	}
}

private fun showInviteAlert(activity: FlipboardActivity, displayMessage: String?) {
	ActionSheetBuilder().apply {
		setTitle(R.string.accept_invite_alert_title)
		// A null or empty server message falls back to the generic alert text resource.
		if (!displayMessage.isNullOrEmpty()) {
			setMessage(displayMessage)
		} else {
			setMessageRes(R.string.accept_invite_alert_message)
		}
		setPositiveButton(R.string.ok_button)
	}.show(activity.supportFragmentManager, "accept_invite")
}

fun showInvalidInviteFailure(activity: FlipboardActivity, invalidInvite: Invite) {
	ActionSheetBuilder().apply {
		setTitle(R.string.accept_invite_alert_title)
		setMessage(invalidInvite.inviteFailureMessage)
		setPositiveButton(R.string.ok_button)
	}.show(activity.supportFragmentManager, "invalid_invite_failure_display")
}

private fun showLoggedOutInviteDialog(activity: FlipboardActivity, invite: Invite, onUserLoginSuccess: () -> Unit) {
	val title = activity.getString(R.string.accept_invite_logged_out_title)
	// A null invite title becomes an empty string in the formatted description.
	val message = activity.getString(R.string.accept_invite_logged_out_description, invite.title ?: "")
	val edu = EduSheetDialog.createWithText(
		activity,
		title,
		message,
		false
	)
	edu.setPrimaryActionRes(R.string.continue_button) { launchLoginForInvite(activity, onUserLoginSuccess) }
	// Cancel has no callback, so the invite is not accepted and no login starts.
	edu.setSecondaryActionRes(R.string.cancel_button)
	edu.showIfNotFinishing()
}

private fun launchLoginForInvite(activity: FlipboardActivity, onUserLoginSuccess: (() -> Unit)?) {
	AccountLoginActivity.startForResult(
		activity,
		"invite",
		inFirstLaunch = false,
		isLoginOnly = false,
		requestCode = 10026) {
		onLoginResult(onUserLoginSuccess, it)
	}
}

private fun onLoginResult(
	onUserLoginSuccess: (() -> Unit)?,
	it: LoginResult
) {
	// A failed or cancelled login drops the pending invite acceptance without any message.
	if (it.isSuccess && onUserLoginSuccess != null) {
		onUserLoginSuccess()
	}
}
