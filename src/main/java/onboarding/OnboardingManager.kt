/*
 * Holds process-wide onboarding state in a singleton and steps a new user through the first-launch
 * screens. Attribution fields are written through paired setters, and selectedTopics collects
 * picks until saveTopics follows them. shouldShowOnboarding decides whether startOnboarding opens
 * the account screen, which leads either to home or to the topic picker. Topic selection ends in
 * saveTopics, directly or through continueOnboarding, or a signed-in user ends in skipTopicPicker.
 * Every path that finishes first launch reports a login or sign-up through recordLoginResult and
 * then opens home as a fresh task.
 */
package onboarding

import android.app.Activity
import android.net.Uri
import androidx.core.content.edit
import app.math.DisplayUtils
import dialog.AlertDialogBuilder
import flipboard.core.R
import flipboard.model.LengthenURLResponse
import flipboard.model.TopicInfo
import flipboard.service.ConfigManager
import flipboard.service.SettingsPreferences
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.ReplaySubject
import java.util.concurrent.TimeUnit
import android.content.Intent
import app.ads2.OnboardingState
import app.ads2.SignInManager
import app.rx.LifecycleBinder
import flipboard.activities.LaunchActivity
import flipboard.json.Json
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.TopicPickerActivity

/**
 * State of a new user's way into the app: where they came from (deep links, install referrer),
 * the topics they picked, and the privacy policy prompt.
 *
 * The attribution values (method, section id, URLs, nav source) are set when the app is opened
 * from a link and read, then cleared, by the usage events of the first activation or sign-in;
 * the "pending" accessors are the same values.
 */
object OnboardingManager {

    /**
     * The last prompt time lives under this key in the settings preferences. Renaming the key
     * loses the stored time, so the stored value falls back to 0 and the prompt shows again.
     */
    private const val KEY_PRIVACY_POLICY_PROMPT_TIME = "key_privacy_policy_prompt_time"

    /** How the user arrived (for example a deep link method); null once reported. */
    @Volatile
    var method: String? = null
        /**
         * On the JVM this setter is named updateMethod. For the other fields, the same renaming
         * keeps the property setters from clashing with the explicit setX functions that have the
         * same signature. method has no such function, so updateMethod is its only setter from
         * Java.
         */
        @JvmName("updateMethod") set

    /**
     * Like the other attribution fields, this is volatile, so a write from one thread is seen by
     * reads on others. Each field is read and written on its own, with no lock across them.
     */
    @Volatile
    var sectionId: String? = null
        @JvmName("updateSectionId") set

    @Volatile
    var url: String? = null
        @JvmName("updateUrl") set

    @Volatile
    var referUrl: String? = null
        @JvmName("updateReferUrl") set

    @Volatile
    var navFrom: String? = null
        @JvmName("updateNavFrom") set

    @JvmStatic
    fun setSectionId(sectionId: String?) {
        this.sectionId = sectionId
    }

    @JvmStatic
    fun setUrl(url: String?) {
        this.url = url
    }

    @JvmStatic
    fun setReferUrl(referUrl: String?) {
        this.referUrl = referUrl
    }

    /** The link that referred the user (from Branch); reported as the refer URL. */
    @JvmStatic
    fun setReferringLink(referringLink: String?) = setReferUrl(referringLink)

    @JvmStatic
    fun setNavFrom(navFrom: String?) {
        this.navFrom = navFrom
    }

    @JvmStatic
    fun getPendingSectionId(): String? = sectionId

    @JvmStatic
    fun setPendingSectionId(sectionId: String?) = setSectionId(sectionId)

    @JvmStatic
    fun getPendingUrl(): String? = url

    @JvmStatic
    fun setPendingUrl(url: String?) = setUrl(url)

    @JvmStatic
    fun getPendingReferUrl(): String? = referUrl

    @JvmStatic
    fun setPendingReferUrl(referUrl: String?) = setReferUrl(referUrl)

    /** The source the user came from; the nav source of the link. */
    @JvmStatic
    fun setPendingSource(source: String?) = setNavFrom(source)

    /** The topics picked on the topic picker, in the order picked. */
    @Volatile
    var selectedTopics: List<TopicInfo> = emptyList()
        /**
         * Renamed on the JVM so it doesn't clash with setSelectedTopics(List).
         */
        @JvmName("updateSelectedTopics") set

    @JvmStatic
    fun setSelectedTopics(topics: List<TopicInfo>) {
        // Stores a copy, so later changes to a mutable list the caller passed don't change the
        // picks.
        selectedTopics = topics.toList()
    }

    /**
     * The flip.it link of the install referrer, lengthened to its target. The install referrer
     * tracker sends the result (or the failure) once; later subscribers still receive it.
     */
    @JvmField
    val flipItRedirect: ReplaySubject<LengthenURLResponse> = ReplaySubject.createWithSize(1)

    /** The lengthened install-referrer link, see [flipItRedirect]. */
    @JvmStatic
    val lengthenedReferralUrl: Observable<LengthenURLResponse>
        get() = flipItRedirect.hide()

    /** Stores when the privacy policy prompt was last shown (epoch milliseconds); 0 resets it. */
    @JvmStatic
    fun setPrivacyPolicyPromptTime(timeMillis: Long) {
        // edit without commit applies asynchronously. It returns at once, and reads in this
        // process see the new value right away.
        SettingsPreferences.settingsPreferences.edit { putLong(KEY_PRIVACY_POLICY_PROMPT_TIME, timeMillis) }
    }

    /**
     * Checks whether the privacy policy changed since the user last saw the prompt, and if so shows
     * the prompt (with a link to the policy) and records it. Returns whether it was shown.
     */
    @JvmStatic
    fun isPrivacyPolicyChanged(activity: Activity): Boolean {
        val config = ConfigManager.config
        // The config gives the policy update time in seconds, while the stored prompt time is in
        // milliseconds: 1,000 seconds becomes 1,000,000 ms before the compare.
        val updatedMillis = TimeUnit.SECONDS.toMillis(config.getPrivacyPolicyUpdatedTimestamp())
        // The default of 0 means a user who was never prompted is prompted for any update time
        // after 0.
        val lastPromptMillis = SettingsPreferences.settingsPreferences.getLong(KEY_PRIVACY_POLICY_PROMPT_TIME, 0L)
        // A prompt time at or after the update time means the prompt was already shown for this
        // update. A finishing activity gets no dialog, and since nothing is recorded, a later call
        // prompts instead.
        if (updatedMillis <= lastPromptMillis || activity.isFinishing) {
            return false
        }
        val policyUrl = config.getPrivacyPolicyURLString()
        AlertDialogBuilder(activity)
            .setTitleRes(R.string.about_screen_privacy_policy)
            .setPositiveButton(R.string.ok_button, null)
            .apply {
                // Without a usable URL the dialog offers only OK.
                if (policyUrl.isNotBlank()) {
                    setNeutralButton(R.string.about_screen_privacy_policy) { _, _ ->
                        DisplayUtils.openUri(activity, Uri.parse(policyUrl))
                    }
                }
            }
            .show()
        // The time is recorded as soon as the dialog is shown, not when it is dismissed, so each
        // policy update prompts once.
        setPrivacyPolicyPromptTime(System.currentTimeMillis())
        return true
    }

    /** The first-launch configuration, the shared "firstLaunch.json" file of the content server. */
    class ConfigRepository {
        /**
         * Only a config that was read is kept, so after a null result the next call reads the file
         * again.
         */
        private var cached: ConfigFirstLaunch? = null

        /** The config as last downloaded (or bundled); null when there is none or it can't be read. */
        fun getFirstLaunchConfig(): ConfigFirstLaunch? {
            // Once a config is cached, later calls return it without reading the file, so a newer
            // download isn't seen by this instance.
            cached?.let { return it }
            val fileCache = FlipboardManager.instance.getOrCreateFetcher(FIRST_LAUNCH_CONFIG_FILE)
            val config = fileCache.readLocalBytes()?.let { Json.fromBytesAs(it, ConfigFirstLaunch::class.java) }
            if (config == null) {
                // Nothing local yet: ask the server, so a later call finds the file.
                fileCache.checkForUpdate()
            }
            cached = config
            return config
        }
    }

    /** The install referral: the flip.it link from the Play Store, lengthened to its target. */
    class ReferralApi {
        /** The lengthened referral link, for as long as [activity] lives. */
        fun lengthenUrl(activity: Activity): Observable<LengthenURLResponse> =
            LifecycleBinder.bind(lengthenedReferralUrl, activity)
    }

    private const val FIRST_LAUNCH_CONFIG_FILE = "firstLaunch.json"

    /**
     * Single shared instances, so the first-launch config cache is shared by every caller in the
     * process.
     */
    @JvmField
    val configRepository = ConfigRepository()

    @JvmField
    val referralApi = ReferralApi()

    @JvmStatic
    fun getFirstLaunchConfig(): ConfigFirstLaunch? = configRepository.getFirstLaunchConfig()

    /**
     * The sign-up first onboarding applies to a user who arrived from a link naming a section
     * (a Branch or Adjust deep link): they create an account before picking topics, so the
     * linked section is saved to that account. Everyone else goes straight to the topic picker.
     */
    @JvmStatic
    fun shouldShowOnboarding(): Boolean = sectionId != null && !FlipboardManager.instance.user.isLoggedIn

    /**
     * Starts the sign-up first onboarding: the linked section becomes a picked topic, onboarding is
     * marked as started (activation is reported once the account exists), then the account
     * screen opens. A login to an existing account ends first launch; a new account (or a
     * dismissed screen) goes on to the topic picker.
     */
    @JvmStatic
    fun startOnboarding(activity: FlipboardActivity, navFrom: String) {
        // The linked section is added only if no pick has its remote id yet, so running
        // startOnboarding again doesn't add it twice.
        sectionId?.let { linked ->
            if (selectedTopics.none { it.remoteid == linked }) {
                // A new list is built with the link appended after the earlier picks, and it is
                // stored as a copy.
                setSelectedTopics(selectedTopics + TopicInfo(linked, null, true))
            }
        }
        OnboardingState.setState(0)
        // A failed result also goes to the topic picker, since only isSuccess together with
        // loggedIntoExistingAccount takes the home path.
        AccountLoginActivity.startForResult(activity, navFrom, inFirstLaunch = true, showSkipButton = true) { result ->
            if (result.isSuccess && result.loggedIntoExistingAccount) {
                // Reported as a login (true) before home opens and this activity finishes.
                recordLoginResult(true, navFrom)
                openHome(activity, navFrom)
            } else {
                TopicPickerActivity.launch(activity)
            }
        }
    }

    /** A user who is already signed in (for example from the cover's sign-in) has nothing to pick. */
    @JvmStatic
    fun shouldSkipTopicPicker(): Boolean = FlipboardManager.instance.user.isLoggedIn || !FlipboardManager.instance.isFirstLaunch

    /** Ends first launch for a signed-in user and opens home in place of the topic picker. */
    @JvmStatic
    fun skipTopicPicker(activity: Activity, navFrom: String) {
        // The sign-in is finished only during first launch, so a user who already finished
        // onboarding isn't reported again on this path.
        if (FlipboardManager.instance.isFirstLaunch) {
            recordLoginResult(true, navFrom)
        }
        openHome(activity, navFrom)
    }

    /** Records the end of first launch by a login ([isLogin]) or a sign-up. */
    @JvmStatic
    fun recordLoginResult(isLogin: Boolean, navFrom: String) {
        // The login and sign-up paths both end here, so this is the one place this object finishes
        // sign-in.
        SignInManager.finishSignIn(isLogin, navFrom)
    }

    /** The topics are picked: they are saved and the user goes on to home. */
    @JvmStatic
    fun continueOnboarding(activity: Activity, navFrom: String) = saveTopics(activity, navFrom)

    /**
     * Follows the [selectedTopics] (in the order picked, with the topic picker's default sections
     * after them), ends first launch as a new user and opens home.
     */
    @JvmStatic
    fun saveTopics(activity: Activity, navFrom: String) {
        val user = FlipboardManager.instance.user
        // Picks without a remote id are dropped, since no section can be built to follow them.
        val topics = selectedTopics.filter { it.remoteid != null }
        // With three topics, only index 2 passes true for the refresh flag. With no topics,
        // nothing is added and nothing refreshes.
        for ((index, topic) in topics.withIndex()) {
            val section = Section(topic.remoteid, topic.feedType, topic.title, topic.service, null, false)
            // Only the last one refreshes, so the sections are synced once for the whole batch.
            user.addSectionWithDefaults(section, true, index == topics.size - 1, navFrom, null, null)
        }
        // The picks are cleared before finishing, so a later saveTopics or startOnboarding starts
        // with none.
        selectedTopics = emptyList()
        // false reports a sign-up rather than a login.
        recordLoginResult(false, navFrom)
        openHome(activity, navFrom)
    }

    /** Home, as the only screen of a new task, told that it follows first launch. */
    private fun openHome(activity: Activity, navFrom: String) {
        val intent = LaunchActivity.createSectionIntent(activity, navFrom)
        // CLEAR_TASK together with NEW_TASK removes every activity of the task before home starts,
        // so back from home doesn't return to onboarding.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("from_first_launch", true)
        activity.startActivity(intent)
        // The calling activity is finished as well.
        activity.finish()
    }
}
