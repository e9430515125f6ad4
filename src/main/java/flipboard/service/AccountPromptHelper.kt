/*
 * Builds the account-related prompts: relogin after a session expires, eligibility for the rating
 * prompt, confirmations for MeldeTor federation and for profile privacy, and sheets for sign-in,
 * making the profile public and confirming the email address. Dialogs are built with
 * ActionSheetBuilder or AlertDialogBuilder. Their buttons go to private listener classes or
 * lambdas that start login or edit screens, call userService, or log UsageEvents. Shared state
 * lives on FlipboardManager.instance: wasBackgrounded stops relogin dialogs from stacking, the
 * user object takes federation, privacy and section changes, and sharedPreferences holds the
 * rating counters. Server updates go through RxUtils and ApiSubscriber, and the two static
 * Consumers apply a successful response to the user.
 */
package flipboard.service

import dialog.AlertDialogBuilder
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.fragment.app.DialogFragment
import app.ads2.HappyUser
import app.ads2.HelpshiftHelper
import app.ads2.setTitleRes
import app.feed.text.UiUtils
import app.math.RxUtils
import app.math.StringFormatter
import dialog.ActionSheetBuilder
import dialog.DialogActionListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.EditProfileActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.core.R
import flipboard.gui.EduSheetDialog
import flipboard.model.UserInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import io.reactivex.rxjava3.functions.Consumer
import java.io.IOException
import app.rx.ApiSubscriber
import app.time.DateFormatter

object AccountPromptHelper {

    /**
     * Applies a successful federation response to the local user. A response with success false
     * becomes an IOException instead, so the stored flag changes only when the server reports
     * success.
     */
    private val FEDERATION_UPDATE_HANDLER = Consumer<UserInfo> { user ->
        if (user.success) {
            FlipboardManager.instance.user.isMeldeTorEnabled = user.apEnabled
        } else {
            throw IOException("Error occurred during updateMeldeTorFederation")
        }
    }
    /**
     * Follows the same pattern for privacy. On success it copies privateProfile and calls
     * fetchMagazines, so the magazine list is reloaded after the change. On failure it throws
     * without touching the user.
     */
    private val PRIVACY_UPDATE_HANDLER = Consumer<UserInfo> { user ->
        if (user.success) {
            val flipboardManager = FlipboardManager.instance
            flipboardManager.user.isPrivateProfile = user.privateProfile
            flipboardManager.user.fetchMagazines()
        } else {
            throw IOException("Error occurred during updateAccountProfile")
        }
    }

    /**
     * Forwards to startServiceLogin with every optional argument left null, so it always uses a
     * plain startActivity and never receives a result.
     */
    @JvmStatic
    fun launchServiceLogin(flipboardActivity: FlipboardActivity, serviceId: String, navFrom: String) {
        startServiceLogin(flipboardActivity, serviceId, navFrom)
    }

    @JvmStatic
    fun startServiceLogin(
        flipboardActivity: FlipboardActivity,
        serviceId: String,
        navFrom: String,
        entrySectionId: String? = null,
        requestCode: Int? = null,
        onActivityResult: FlipboardActivity.ActivityResultListener? = null) {
        // Two service ids go to GenericFragmentActivity with their fixed titles and codes as
        // given. Every other id opens ServiceLoginActivity with the service and origin as extras.
        // Only the ServiceLoginActivity branch forwards entrySectionId, and only the "pixelfed"
        // branch adds extra_service_id.
        val intent = if ("mastodon" == serviceId) {
            GenericFragmentActivity.createIntent(flipboardActivity, "Mastodon (beta)", 28, navFrom)
        } else if ("pixelfed" == serviceId) {
            GenericFragmentActivity.createIntent(flipboardActivity, "Pixelfed (beta)", 29, navFrom).apply {
                putExtra("extra_service_id", serviceId)
            }
        } else {
            Intent(flipboardActivity, ServiceLoginActivity::class.java).apply {
                putExtra("service", serviceId)
                putExtra("extra_usage_login_opened_from", navFrom)
                if (entrySectionId != null) {
                    putExtra("extra_entry_section_id", entrySectionId)
                }
            }
        }

        // A result is wired up only when both requestCode and the listener are given. Supplying
        // just one of them falls back to startActivity, and the result is dropped.
        if (requestCode != null && onActivityResult != null) {
            flipboardActivity.startActivityWithResult(intent, requestCode, onActivityResult)
        } else {
            flipboardActivity.startActivity(intent)
        }
    }

    fun showReloginDialog(
        activity: FlipboardActivity,
        service: String?,
        entrySectionId: String?,
        message: String?,
        isInHomeCarousel: Boolean) {
        val flipboardManager = FlipboardManager.instance
        val flipLog = flipboardManager.log
        // The log tag is the bare FlipLog.tag for the main logger and "tag: name" for any other
        // logger, the same scheme the listener uses below.
        if (flipLog.isEnabled) {
            Log.d(if (flipLog === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + flipLog.name,
                    "relogin $service, isReloggingIn=${flipboardManager.wasBackgrounded}")
        }
        // wasBackgrounded doubles as a guard so that only one relogin dialog is up at a time. It
        // is set here and cleared by the listener on negative, on cancel, or when the login
        // activity returns a result.
        if (service == null || flipboardManager.wasBackgrounded) {
            return
        }
        val configService = flipboardManager.getConfigService(service)
        // This check runs after getConfigService but before the flag is set, so a dead activity
        // returns without blocking later relogin prompts.
        if (!activity.isAlive()) {
            return
        }
        flipboardManager.wasBackgrounded = true
        val builder = ActionSheetBuilder()
        // Back and outside touches are both disabled, so the user normally leaves through one of
        // the two buttons and the listener releases the guard.
        builder.setCancelable(false)
        builder.setCanceledOnTouchOutside(false)
        // With no custom message, the expired-session format is filled with the configured display
        // name of the service.
        if (message == null) {
            builder.setMessage(StringFormatter.format(
                    flipboardManager.applicationContext.getString(R.string.session_expired_message_format),
                    configService.name))
        } else {
            builder.setMessage(message)
        }
        builder.setNegativeButtonRes(R.string.cancel_button)
        builder.setPositiveButtonRes(R.string.ok_button)
        builder.setListener(ReloginDialogListener(flipboardManager, isInHomeCarousel, activity, service, entrySectionId))
        builder.show(activity.supportFragmentManager, "relogin")
    }

    /**
     * Drives the outcome of the relogin dialog. When isInHomeCarousel is false, declining,
     * cancelling or a failed login also finishes the host activity; inside the carousel the
     * activity stays.
     */
    private class ReloginDialogListener(
            private val flipboardManager: FlipboardManager,
            private val isInHomeCarousel: Boolean,
            private val activity: FlipboardActivity,
            private val service: String,
            private val entrySectionId: String?) : DialogActionListener() {
        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            val user = flipboardManager.user
            // Captured before login starts, so the account found after relogin can be compared
            // with it.
            val oldAccount = user.findAccountByService(service)
            // The dialog stays open while the login activity runs. It is dismissed, and the guard
            // cleared, only when a result for request code 200 comes back.
            startServiceLogin(activity, service, "usageSocialLoginOriginRelogin", entrySectionId, 200) { requestCode, resultCode, data ->
                flipboardManager.wasBackgrounded = false
                dialog.dismiss()
                if (resultCode == Activity.RESULT_OK) {
                    // relogin succeeded
                    val newAccount = user.findAccountByService(service)
                    val flipLog = flipboardManager.log
                    if (flipLog.isEnabled) {
                        Log.i(if (flipLog === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + flipLog.name,
                                "relogin succeeded: old=$oldAccount, new=$newAccount")
                    }
                    // Sections are dropped only when both accounts exist and their identityString
                    // values differ. Otherwise, including when no old account was found, the
                    // sections are refreshed for newAccount.
                    if (oldAccount != null && newAccount != null && oldAccount.identityString != newAccount.identityString) {
                        // logging in as a different user
                        user.removeSectionsByService(service)
                    } else {
                        // logging back in as the same user
                        user.updateSectionsForAccount(newAccount)
                    }

                    // Finish all SectionActivity instances
                    FlipboardActivity.forEachInstance(SectionActivity::class.java) { activity -> activity.finish() }
                } else {
                    // After a failed or cancelled login the host activity is finished unless it is
                    // the home carousel, the same as onNegative and onCancel.
                    if (!isInHomeCarousel) {
                        activity.finish()
                    }
                    val flipLog = flipboardManager.log
                    if (flipLog.isEnabled) {
                        Log.i(if (flipLog === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + flipLog.name,
                                "relogin failed: $service")
                    }
                }
            }
        }

        /**
         * onNegative and onCancel do the same cleanup: release the relogin guard, dismiss the
         * dialog, and finish the host activity when it is outside the carousel.
         */
        override fun onNegative(dialog: DialogFragment) {
            super.onNegative(dialog)
            flipboardManager.wasBackgrounded = false
            dialog.dismiss()
            if (!isInHomeCarousel) {
                activity.finish()
            }
        }

        override fun onCancel(dialog: DialogFragment) {
            super.onCancel(dialog)
            flipboardManager.wasBackgrounded = false
            dialog.dismiss()
            if (!isInHomeCarousel) {
                activity.finish()
            }
        }
    }

    // Checks whether the user should be prompted to rate the app.
    fun maybeShowRateDialog() {
        val flipboardManager = FlipboardManager.instance
        val lastLaunch = flipboardManager.launchCount
        val config = getConfig()
        val now = System.currentTimeMillis()
        val sp = flipboardManager.sharedPreferences
        val rateTime = sp.getLong("rate_time", 0)
        val happyUser = HappyUser.isHappyUser()

        // Return early if the configuration does not allow the rate dialog.
        if (config.appRatingURL == null) {
            return
        }
        // A rate_state of "no" or "yes" ends prompting for good, and "later" only adds a wait
        // below. Null or any other value gets just the plain timing and launch checks.
        val rateState = sp.getString("rate_state", null)
        val rateLaunch = sp.getInt("rate_launch", 0)

        // If the user has already answered "No" or "Yes", don't prompt again.
        // If the user has already replied, don't prompt again.
        // If we've prompted the user too many times, don't prompt again.
        if (rateState != null && (rateState == "no" || rateState == "yes") ||
            flipboardManager.user.rateMeReply != null || isRateLimitReached(sp)) {
            return
        }
        // A rate_time of 0 means no baseline has been stored. The first eligible call only records
        // the baseline, so pending is never set on that call, and both later waits count from the
        // stored time.
        if (rateTime == 0L) {
            // First check: store the current launch count and time.
            sp.edit()
                    .putInt("rate_launch", lastLaunch)
                    .putLong("rate_time", now)
                    .apply()
            return
        }
        // A "later" answer faces both this wait and the general one below, both counted from
        // rateTime, so the effective delay is whichever is longer. Config durations go through
        // DateFormatter.toMillis before being added.
        if ("later" == rateState && now < rateTime + DateFormatter.toMillis(config.minTimeToDisplayRateMeAfterRateLater)) {
            // Not enough time has passed since the user chose "later".
            return
        }
        if (now < rateTime + DateFormatter.toMillis(config.minTimeToDisplayRateMe)) {
            // Not enough time has passed since the stored rate time.
            return
        }
        // Example: with rate_launch 10 and minLaunchesToDisplayRateMe 5, launches 10 through 14
        // return here and launch 15 passes.
        if (lastLaunch < rateLaunch + config.minLaunchesToDisplayRateMe) {
            // Not enough launches since the stored launch count.
            return
        }
        // HappyUser is consulted only after every other check passes, although its value was read
        // at the top in every case.
        if (!happyUser) {
            // Do not display the rate dialog
            return
        }

        // Mark the rate prompt as pending.
        HappyUser.setPending(true)
    }

    /**
     * Used to limit the number of times a user can be prompted for an app rating
     *
     * @param sharedPrefs preferences holding the prompt count
     * @return true if the number of times the user has been prompted is the same or greater than the maxTimesToDisplayRateMe value of the config
     */
    fun isRateLimitReached(sharedPrefs: SharedPreferences): Boolean {
        val timesRateMeShownRaw = "rate_me_shown_count"
        // A missing count reads as 0. Example: with maxTimesToDisplayRateMe 3, counts 0 to 2
        // return false and 3 or more return true; a maximum of 0 or less blocks the prompt from
        // the start. Nothing in this object increments the count.
        val timesRateMeShown = sharedPrefs.getInt(timesRateMeShownRaw, 0)
        val maxTimesToDisplayRateMe = getConfig().maxTimesToDisplayRateMe
        return timesRateMeShown >= maxTimesToDisplayRateMe
    }

    /**
     * Asks the user to confirm a federation change. When the requested value already matches the
     * user, it returns without showing anything or calling any callback, so callers must not wait
     * for onUpdateEnd or onUpdateCancel in that case.
     */
    fun confirmMeldeTorFederation(
        context: Context,
        newMeldeTorFederationEnabled: Boolean,
        onUpdateBegin: Function0<Unit>,
        onUpdateEnd: Function0<Unit>,
        onUpdateCancel: Function0<Unit>
    ) {
        val user = FlipboardManager.instance.user
        if (user.isMeldeTorEnabled == newMeldeTorFederationEnabled) {
            return
        }
        val builder = AlertDialogBuilder(context)
        builder.setTitleRes(
                if (newMeldeTorFederationEnabled) R.string.activity_pub_federation_confirm_enable_title
                else R.string.activity_pub_federation_confirm_disable_title)
        builder.setMessageRes(
                if (newMeldeTorFederationEnabled) R.string.activity_pub_federation_confirm_enable_message
                else R.string.activity_pub_federation_confirm_disable_message)
        // OK sets this flag before the request starts, so the dismiss that follows does not report
        // a cancel for an update already in flight.
        var updating = false
        builder.setPositiveButton(R.string.ok_button) { _, _ ->
            updating = true
            onUpdateBegin()
            val userService = FlipboardManager.instance.contentService.userService
            // A successful response goes to FEDERATION_UPDATE_HANDLER. On error,
            // FederationErrorHandler calls onUpdateCancel and shows a toast. onComplete calls
            // onUpdateEnd.
            RxUtils.observeOnMain(RxUtils.subscribeOnIo(userService.updateMeldeTorFederation(newMeldeTorFederationEnabled)))
                    .onSuccess(FEDERATION_UPDATE_HANDLER)
                    .onError(FederationErrorHandler(onUpdateCancel, context))
                    .onComplete { onUpdateEnd() }
                    .subscribeWith(ApiSubscriber())
        }
        builder.setNegativeButton(R.string.cancel_button) { _, _ -> onUpdateCancel() }
        // The neutral button opens the help section only when the context is an Activity, and in
        // every case reports the change as cancelled.
        builder.setNeutralButton(R.string.profile_view_get_started_button_title) { _, _ ->
            if (context is Activity) {
                HelpshiftHelper.showSection(context, "1619")
            }
            onUpdateCancel()
        }
        // Dismissing also calls onUpdateCancel, except after OK, which leaves the started update
        // alone. It can still run more than once, and callers must tolerate that.
        builder.setOnDismissListener { if (!updating) onUpdateCancel() }
        builder.show()
    }

    /**
     * Runs the same flow as confirmMeldeTorFederation for profile privacy, without a neutral
     * button. An unchanged value again returns silently, and the OK label switches to a dedicated
     * confirm string when going private.
     */
    fun confirmPrivateAccount(context: Context,
        newIsPrivate: Boolean,
        onUpdateBegin: Function0<Unit>,
        onUpdateEnd: Function0<Unit>,
        onUpdateCancel: Function0<Unit>
    ) {
        val user = FlipboardManager.instance.user
        if (user.isPrivateProfile == newIsPrivate) {
            return
        }
        val builder = AlertDialogBuilder(context)
        builder.setTitleRes(
                if (newIsPrivate) R.string.private_account_confirm_alert_title
                else R.string.public_account_confirm_alert_title)
        builder.setMessageRes(
                if (newIsPrivate) R.string.private_account_confirm_alert_message
                else R.string.public_account_confirm_alert_message)
        var updating = false
        builder.setPositiveButton(
                if (newIsPrivate) R.string.private_account_confirm_button
                else R.string.ok_button) { _, _ ->
            updating = true
            onUpdateBegin()
            val userService = FlipboardManager.instance.contentService.userService
            // A success runs PRIVACY_UPDATE_HANDLER, which also reloads the magazines. An error
            // resets the caller through PrivacyErrorHandler.
            RxUtils.observeOnMain(RxUtils.subscribeOnIo(userService.updateUserProfilePrivacy(newIsPrivate)))
                    .onSuccess(PRIVACY_UPDATE_HANDLER)
                    .onError(PrivacyErrorHandler(onUpdateCancel, context))
                    .onComplete { onUpdateEnd() }
                    .subscribeWith(ApiSubscriber())
        }
        builder.setNegativeButton(R.string.cancel_button) { _, _ -> onUpdateCancel() }
        // A dismiss after OK leaves the started update alone.
        builder.setOnDismissListener { if (!updating) onUpdateCancel() }
        builder.show()
    }

    /**
     * Tells a user without an account that [forReason] (e.g. "post") needs one, and offers to sign
     * in or create it.
     */
    fun showSignInPrompt(activity: FlipboardActivity, forReason: String) {
        // The negative button has no listener, so "not now" just closes the alert. The login
        // result callback is empty, so nothing here reacts to whether sign-in succeeded.
        AlertDialogBuilder(activity)
            .setTitleRes(R.string.login_alert_title)
            .setMessageText(activity.getString(R.string.login_alert_generic_action_msg, forReason))
            .setNegativeButton(R.string.not_now_button, null)
            .setPositiveButton(R.string.login_button) { _, _ ->
                AccountLoginActivity.startForResult(activity, forReason) { }
            }
            .show()
    }

    /**
     * Only forReason "comment" gets the comment title; every other value, including "post", uses
     * the post title. The message is the comment text in both cases.
     */
    fun showMakeProfilePublicPrompt(activity: FlipboardActivity, forReason: String) {
        val dialog = ActionSheetBuilder()
        dialog.setTitleRes(
                if (forReason == "comment") R.string.public_profile_to_comment_title
                else R.string.public_profile_to_post_title)
        dialog.setMessageRes(R.string.public_profile_to_comment_message)
        dialog.setPositiveButtonRes(R.string.public_profile_to_comment_make_public)
        dialog.setNegativeButtonRes(R.string.not_now_button)
        dialog.setListener(MakePublicDialogListener(dialog))
        dialog.show(activity, "make_profile_public")
    }

    /**
     * Holds the builder so that the edit-profile screen is started through it. Unlike the relogin
     * listener, it does not call the super handlers.
     */
    private class MakePublicDialogListener(private val builder: ActionSheetBuilder) : DialogActionListener() {
        override fun onPositive(dialog: DialogFragment) {
            builder.startActivity(Intent(builder.context, EditProfileActivity::class.java))
            dialog.dismiss()
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /**
     * Chooses between two prompts by the email address. A non-empty address gets a sheet that
     * resends verification, while a null or empty one gets a sheet that sends the user to support.
     * Each variant logs a display event typed "confirm_email" or "require_email" with the section
     * and origin.
     */
    fun showConfirmEmailPrompt(
        activity: FlipboardActivity,
        sectionId: String?,
        sectionTitle: String?,
        emailAddress: String?,
        forReason: String,
        navFrom: String
    ) {
        if (!emailAddress.isNullOrEmpty()) {
            // The user has an email address: display a sheet prompting them to confirm it.
            val title = activity.getString(R.string.confirm_email_header_title)
            // Both strings take the address and sectionTitle as format arguments, in that order.
            val message = activity.getString(
                    if (forReason == "comment") R.string.confirm_email_to_comment
                    else R.string.confirm_email_to_post_message,
                    emailAddress, sectionTitle)
            val sheet = EduSheetDialog.createWithText(activity, title, message)
            sheet.setPrimaryActionRes(R.string.verify_email_verify_email_button) {
                onVerifyEmailClick(emailAddress, activity, sectionId, navFrom)
            }
            sheet.setSecondaryActionRes(R.string.not_now_button) { onEmailNotNowClick(sectionId, navFrom) }
            // The display event is submitted right after the sheet is asked to show, whether or
            // not showIfNotFinishing actually displayed it.
            sheet.showIfNotFinishing()
            val usage = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            usage.set(UsageEvent.CommonEventData.type, "confirm_email")
            usage.set(UsageEvent.CommonEventData.section_id, sectionId)
            usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usage.submit()
        } else {
            val dialog = ActionSheetBuilder()
            dialog.setMessageRes(
                    if (forReason == "comment") R.string.require_email_address_to_comment
                    else R.string.require_email_address_to_post)
            dialog.setPositiveButtonRes(R.string.settings_contact_support)
            dialog.setNegativeButtonRes(R.string.not_now_button)
            dialog.setListener(RequireEmailDialogListener(activity))
            dialog.show(activity, "require_email")
            val usage = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            usage.set(UsageEvent.CommonEventData.type, "require_email")
            usage.set(UsageEvent.CommonEventData.section_id, sectionId)
            usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usage.submit()
        }
    }

    /**
     * Positive opens a support conversation through HelpshiftHelper before dismissing; negative
     * only dismisses.
     */
    private class RequireEmailDialogListener(private val activity: FlipboardActivity) : DialogActionListener() {
        override fun onPositive(dialog: DialogFragment) {
            HelpshiftHelper.showConversation(activity, "detail")
            dialog.dismiss()
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /**
     * Sends updateEmail with the address already on file. The click event is submitted right after
     * subscribing, so it is logged before the server answers and whatever the outcome.
     */
    private fun onVerifyEmailClick(
        emailAddress: String,
        activity: FlipboardActivity,
        sectionId: String?,
        navFrom: String
    ) {
        val userService = FlipboardManager.instance.contentService.userService
        RxUtils.observeOnMain(RxUtils.subscribeOnIo(userService.updateEmail(emailAddress)))
                .onSuccess(ConfirmEmailConsumer(activity, emailAddress))
                .onError(ErrorToastConsumer(activity))
                .subscribeWith(ApiSubscriber())
        val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.method, "tap_send")
        usage.set(UsageEvent.CommonEventData.type, "confirm_email")
        usage.set(UsageEvent.CommonEventData.section_id, sectionId)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }

    /**
     * Only logs the tap and takes no other action.
     */
    private fun onEmailNotNowClick(sectionId: String?, navFrom: String) {
        val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.method, "tap_not_now")
        usage.set(UsageEvent.CommonEventData.type, "confirm_email")
        usage.set(UsageEvent.CommonEventData.section_id, sectionId)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }

    /**
     * Calls onUpdateCancel before the toast so the caller's pending UI is reset; the error itself
     * is not inspected.
     */
    private class FederationErrorHandler(
        private val onUpdateCancel: Function0<Unit>,
        private val context: Context
    ) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            onUpdateCancel()
            UiUtils.showShortToastRes(context, R.string.generic_social_error_message_generic)
        }
    }

    /**
     * Identical to FederationErrorHandler but paired with the privacy request.
     */
    private class PrivacyErrorHandler(
        private val onUpdateCancel: Function0<Unit>,
        private val context: Context
    ) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            onUpdateCancel()
            UiUtils.showShortToastRes(context, R.string.generic_social_error_message_generic)
        }
    }
}
