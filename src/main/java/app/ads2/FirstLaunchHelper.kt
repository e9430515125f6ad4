/*
 * Runs the first-launch flow around an activity: it seeds the user's sections from the onboarding
 * config, shows one-time dialogs and builds usage events for onboarding and sign-in.
 * showFirstLaunchDialogs shows at most one dialog. When there is no dialog, or its positive button
 * is pressed, it schedules a delayed device-compatibility warning. A process-wide warningShown
 * flag and timestamps in shared preferences keep that warning from being scheduled twice or
 * repeated too often. The logging methods share getMethodEventData to classify the user, and all
 * of them except createFirstLaunchEvent submit their own event.
 */
package app.ads2

import app.feed.text.UiUtils

import androidx.fragment.app.DialogFragment

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData

import onboarding.OnboardingManager

import dialog.ActionSheetBuilder
import dialog.DialogActionListener

object FirstLaunchHelper {
    /**
     * Set when a warning is scheduled. It is cleared only if the activity was not resumed when the
     * warning fired, so at most one warning is pending per process.
     */
    private var warningShown: Boolean = false

    fun addTopicPickerSections() {
        val firstLaunch = OnboardingManager.getFirstLaunchConfig()
        if (firstLaunch != null) {
            val defaultSections = firstLaunch.TopicPickerDefaultSections
            if (defaultSections != null) {
                val user = FlipboardManager.getInstance().user
                val sectionCount = defaultSections.size
                // Sections are added in config order at index -2, each tagged with the
                // "firstlaunch" source. The boolean after the index is true only for the last
                // section.
                for ((index, firstRunSection) in defaultSections.withIndex()) {
                    user.addSectionAtIndex(Section(firstRunSection, firstRunSection.title), -2, true, index == sectionCount - 1, "firstlaunch", null, null)
                }
            }
        }
    }

    private fun shouldShowWarning(kind: String): Boolean {
        val currentTime = System.currentTimeMillis()
        // A missing key reads as 0, meaning never warned.
        val lastWarningSpecific = FlipboardManager.getInstance().sharedPreferences.getLong("warned_" + kind, 0)
        // 604800000 ms is seven days, so the same kind of warning is not repeated within a week of
        // its last showing.
        if (lastWarningSpecific > 0 && currentTime < lastWarningSpecific + 604800000) {
            return false
        }
        val lastWarningAny = FlipboardManager.getInstance().sharedPreferences.getLong("warned_last", 0)
        // 86400000 ms is one day, so no two warnings of any kind come within a day. For example, a
        // compat warning eight days ago plus another kind two hours ago still gives false.
        if (lastWarningAny > 0 && currentTime < lastWarningAny + 86400000) {
            return false
        }
        val sharedPreferences = FlipboardManager.getInstance().sharedPreferences
        // Both timestamps are written before returning true, so a call that allows a warning
        // already counts as having shown it.
        val editor = sharedPreferences.edit()
        editor.putLong("warned_last", currentTime)
        editor.putLong("warned_" + kind, currentTime)
        editor.apply()
        return true
    }

    private fun scheduleWarning(flipboardActivity: FlipboardActivity, delayMillis: Long) {
        // Later calls do nothing while a warning is pending or after it has run on a resumed
        // activity.
        if (warningShown) {
            return
        }
        warningShown = true
        FlipboardManager.getInstance().postDelayedAction(delayMillis) { showIncompatibleWarning(flipboardActivity) }
    }

    private fun showIncompatibleWarning(flipboardActivity: FlipboardActivity) {
        // If the activity left the resumed state during the delay, the flag is cleared so a later
        // showFirstLaunchDialogs can schedule again.
        if (!flipboardActivity.isResumed) {
            warningShown = false
        } else if (!FlipboardManager.getInstance().isScreenSizeOk && shouldShowWarning("compat")) {
            val builder = ActionSheetBuilder()
            builder.setPositiveButton(R.string.ok_button)
            builder.setMessage(R.string.incompatible_device)
            builder.show(flipboardActivity.supportFragmentManager, "incompatible")
        }
    }

    @JvmStatic
    fun showFirstLaunchDialogs(flipboardActivity: FlipboardActivity) {
        val intent = flipboardActivity.intent
        // The invite dialog takes priority and ends the method. The compatibility warning waits
        // for its positive button.
        if (UiUtils.consumeBooleanExtra(intent, "extra_show_invite_dialog", false)) {
            val builder = ActionSheetBuilder()
            builder.setTitle(R.string.first_launch_required_title)
            builder.setMessage(R.string.first_launch_required_message)
            builder.setPositiveButton(R.string.ok_button)
            builder.setCancelable(false)
            builder.setListener(object : DialogActionListener() {
                override fun onPositive(dialog: DialogFragment) {
                    scheduleWarning(flipboardActivity, 300)
                }
            })
            builder.show(flipboardActivity.supportFragmentManager, "account_required")
            return
        }
        if (FlipboardManager.getInstance().sharedPreferences.getBoolean("show_firstlaunch_smartlink_message", false)) {
            // The flag is removed before the dialog is shown, so the smartlink message appears at
            // most once.
            val editor = FlipboardManager.getInstance().sharedPreferences.edit()
            editor.remove("show_firstlaunch_smartlink_message")
            editor.apply()
            val builder = ActionSheetBuilder()
            builder.setTitle(R.string.first_launch_get_started_button)
            builder.setMessage(R.string.first_launch_after_smartlink_message)
            builder.setPositiveButton(R.string.ok_button)
            builder.setCancelable(false)
            builder.setListener(object : DialogActionListener() {
                override fun onPositive(dialog: DialogFragment) {
                    scheduleWarning(flipboardActivity, 300)
                }
            })
            builder.show(flipboardActivity.supportFragmentManager, "smartlink_message")
        } else {
            // With no dialog to show, the warning is scheduled after 1500 ms instead of 300 ms
            // after a button press.
            scheduleWarning(flipboardActivity, 1500)
        }
    }

    fun checkNetworkAvailable(flipboardActivity: FlipboardActivity): Boolean {
        // Returns true only when there is no connection and the no-network sheet was shown. False
        // means the caller can go on.
        if (FlipboardManager.getInstance().networkManager.isConnected()) {
            return false
        }
        val builder = ActionSheetBuilder()
        builder.setTitle(R.string.network_not_available)
        builder.setMessage(R.string.audio_error_message_check_internet_connection)
        builder.setPositiveButton(R.string.ok_button)
        builder.show(flipboardActivity.supportFragmentManager, "no_network")
        return true
    }

    /**
     * Returns the event unsubmitted, so the caller can add fields and submit it. nav_from is
     * "firstlaunch" unless OnboardingState reports the new-user state, in which case it is
     * "home_carousel".
     */
    fun createFirstLaunchEvent(action: EventAction): UsageEvent {
        val newsEvent = UsageEvent.create(action, EventCategory.firstlaunch)
        newsEvent.set(CommonEventData.type, EventDataType.category_selector)
        newsEvent.set(CommonEventData.method, getMethodEventData())
        newsEvent.set(CommonEventData.nav_from, if (!OnboardingState.isNewUserState) "firstlaunch" else "home_carousel")
        return newsEvent
    }

    fun getMethodEventData(): MethodEventData {
        val user = FlipboardManager.getInstance().user
        // A user with a uid is anonymous when not logged in and existing otherwise. Without a uid,
        // the kind is unknown.
        return if (user.hasUid()) {
            if (user.isNotLoggedIn) {
                MethodEventData.anonymous_user
            } else {
                MethodEventData.existing_user
            }
        } else {
            MethodEventData.unknown
        }
    }

    fun logPageEnter(inFirstLaunch: Boolean, page: String, navFrom: String, usageCategory: EventCategory) {
        val newsEvent = UsageEvent.create(EventAction.enter, usageCategory)
        // Inside first launch, nav_from is always "continue" and the method is unknown, whatever
        // navFrom says.
        newsEvent.set(CommonEventData.nav_from, if (inFirstLaunch) "continue" else navFrom)
        newsEvent.set(CommonEventData.method, if (inFirstLaunch) MethodEventData.unknown else getMethodEventData())
        newsEvent.set(CommonEventData.type, EventDataType.connect)
        newsEvent.set(CommonEventData.url, page)
        newsEvent.submit(true)
    }

    fun logSignInExit(
        inFirstLaunch: Boolean,
        usageCategory: EventCategory,
        page: String,
        navFrom: String,
        signInMethod: SignInManager.SignInMethod?,
        isExistingUser: Boolean,
        userCredential: SignInManager.UserCredential?,
        success: Int
    ) {
        val newsEvent = UsageEvent.create(EventAction.exit, usageCategory)
        newsEvent.set(CommonEventData.nav_from, if (inFirstLaunch) "continue" else navFrom)
        // A success of 0 reports the user kind as on page enter. Any other value reports existing
        // or new user, based on isExistingUser.
        newsEvent.set(CommonEventData.method, if (success == 0) {
            if (inFirstLaunch) MethodEventData.unknown else getMethodEventData()
        } else if (isExistingUser) MethodEventData.existing_user else MethodEventData.new_user)
        newsEvent.set(CommonEventData.target_id, signInMethod)
        newsEvent.set(CommonEventData.type, EventDataType.connect)
        newsEvent.set(CommonEventData.success, success)
        // Smart Lock details are added only for a success of 1 with a Smart Lock credential.
        // item_type tells a saved credential from a sign-in hint.
        if (success == 1 && userCredential != null && userCredential.fromSmartLock) {
            newsEvent.set(CommonEventData.partner_id, "smartlock")
            newsEvent.set(CommonEventData.item_type, if (userCredential.isSavedCredential) "saved_credential" else "sign_in_hint")
        }
        newsEvent.set(CommonEventData.url, page)
        // On an existing user's successful sign-in, the pending onboarding values are read, and a
        // pending URL replaces page. All four are then cleared, so each is reported only once.
        if (success == 1 && isExistingUser) {
            val sectionId = OnboardingManager.getPendingSectionId()
            if (sectionId != null) {
                newsEvent.set(CommonEventData.section_id, sectionId)
            }
            val currentPage = OnboardingManager.getPendingUrl()
            if (currentPage != null) {
                newsEvent.set(CommonEventData.url, currentPage)
            }
            val referUrl = OnboardingManager.getPendingReferUrl()
            if (referUrl != null) {
                newsEvent.set(CommonEventData.refer_url, referUrl)
            }
            OnboardingManager.setPendingSectionId(null)
            OnboardingManager.setPendingSource(null)
            OnboardingManager.setPendingUrl(null)
            OnboardingManager.setPendingReferUrl(null)
        }
        newsEvent.submit()
        // A successful sign-up of a new user is also sent as an Adjust event, after the usage
        // event.
        if (!isExistingUser && success == 1) {
            Adjust.trackEvent(AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"))
        }
    }

    fun logSignInTap(inFirstLaunch: Boolean, usageCategory: EventCategory, navFrom: String, signInMethod: SignInManager.SignInMethod) {
        // Uses the same nav_from and method rules as logPageEnter.
        val newsEvent = UsageEvent.create(EventAction.tap_action, usageCategory)
        newsEvent.set(CommonEventData.nav_from, if (inFirstLaunch) "continue" else navFrom)
        newsEvent.set(CommonEventData.method, if (inFirstLaunch) MethodEventData.unknown else getMethodEventData())
        newsEvent.set(CommonEventData.target_id, signInMethod)
        newsEvent.set(CommonEventData.type, EventDataType.connect)
        newsEvent.submit()
    }
}
