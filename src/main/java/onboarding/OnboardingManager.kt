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

/**
 * State of a new user's way into the app: where they came from (deep links, install referrer),
 * the topics they picked, and the privacy policy prompt.
 *
 * The attribution values (method, section id, URLs, nav source) are set when the app is opened
 * from a link and read, then cleared, by the usage events of the first activation or sign-in;
 * the "pending" accessors are the same values.
 */
object OnboardingManager {

    private const val KEY_PRIVACY_POLICY_PROMPT_TIME = "key_privacy_policy_prompt_time"

    /** How the user arrived (for example a deep link method); null once reported. */
    @Volatile
    var method: String? = null
        @JvmName("updateMethod") set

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
    fun setReferringLink(referringLink: String?) {
        this.referUrl = referringLink
    }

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
        @JvmName("updateSelectedTopics") set

    @JvmStatic
    fun setSelectedTopics(topics: List<TopicInfo>) {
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
        SettingsPreferences.settingsPreferences.edit { putLong(KEY_PRIVACY_POLICY_PROMPT_TIME, timeMillis) }
    }

    /**
     * Checks whether the privacy policy changed since the user last saw the prompt, and if so shows
     * the prompt (with a link to the policy) and records it. Returns whether it was shown.
     */
    @JvmStatic
    fun isPrivacyPolicyChanged(activity: Activity): Boolean {
        val config = ConfigManager.config
        val updatedMillis = TimeUnit.SECONDS.toMillis(config.getPrivacyPolicyUpdatedTimestamp())
        val lastPromptMillis = SettingsPreferences.settingsPreferences.getLong(KEY_PRIVACY_POLICY_PROMPT_TIME, 0L)
        if (updatedMillis <= lastPromptMillis || activity.isFinishing) {
            return false
        }
        val policyUrl = config.getPrivacyPolicyURLString()
        AlertDialogBuilder(activity)
            .setTitleRes(R.string.about_screen_privacy_policy)
            .setPositiveButton(R.string.ok_button, null)
            .apply {
                if (policyUrl.isNotBlank()) {
                    setNeutralButton(R.string.about_screen_privacy_policy) { _, _ ->
                        DisplayUtils.openUri(activity, Uri.parse(policyUrl))
                    }
                }
            }
            .show()
        setPrivacyPolicyPromptTime(System.currentTimeMillis())
        return true
    }
}
