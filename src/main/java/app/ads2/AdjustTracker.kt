/*
 * Sets up the Adjust SDK in production mode and stores the attribution values it reports in
 * settings preferences. init registers two listeners. Attribution changes overwrite the stored
 * token, campaign and ad group. A deferred deep link triggers an attribution lookup whose callback
 * tags the link with a token, logs a usage event and passes the link's query values to onboarding.
 * Both paths share the stored token, so whichever writes it first decides what later deep links
 * carry. The user's uid becomes a global callback parameter at init; the unique id can be added
 * later.
 */
package app.ads2

import android.content.Context
import android.net.Uri
import app.feed.text.PreferenceDelegates.stringPref
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import flipboard.service.SettingsPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import onboarding.OnboardingManager

object AdjustTracker {
    /**
     * These delegates are backed by settings preferences, so the values outlive the process.
     */
    var token: String? by SettingsPreferences.getSettingsPreferences().stringPref("adjust_token")
    var adCampaign: String? by SettingsPreferences.getSettingsPreferences().stringPref("adjust_ad_campaign")
    var adGroup: String? by SettingsPreferences.getSettingsPreferences().stringPref("adjust_ad_group")

    /** The install's tracker token from its attribution, as sent with sign-in events. */
    val trackerToken: String?
        get() = token


    @JvmStatic
    fun init(context: Context, appToken: String) {
        val config = AdjustConfig(context, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION)
        // onDeferredDeeplink is called with false, so the listener returns false and the SDK does
        // not open the link itself.
        config.setOnDeferredDeeplinkResponseListener { onDeferredDeeplink(false, it) }
        config.setOnAttributionChangedListener { onAttributionChanged(it) }
        Adjust.initSdk(config)
        addUidParameter(FlipboardManager.getInstance().getUser().uid)
    }

    private fun onDeferredDeeplink(isIntentOpen: Boolean, uri: Uri): Boolean {
        // The attribution arrives asynchronously, so the link is processed in the callback, after
        // this method has returned.
        Adjust.getAttribution { attribution: AdjustAttribution -> handleAttribution(uri, attribution) }
        return isIntentOpen
    }

    private fun handleAttribution(uri: Uri, attribution: AdjustAttribution) {
        var deepLink = uri
        // A stored token takes priority. The attribution's token is saved only when none is
        // stored. If both are null, the link is used unchanged.
        if (token != null) {
            deepLink = deepLink.buildUpon().appendQueryParameter("adjust_t", token).build()
        } else if (attribution.trackerToken != null) {
            token = attribution.trackerToken
            deepLink = deepLink.buildUpon().appendQueryParameter("adjust_t", token).build()
        }

        val navFrom = deepLink.getQueryParameter("from")
        var sectionId = deepLink.getQueryParameter("section_id")
        val referUrl = deepLink.getQueryParameter("refer_url")

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                .set(UsageEvent.CommonEventData.url, deepLink.toString())
                .set(UsageEvent.CommonEventData.method, if (!OnboardingState.isInOnboardingState) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user)
                .apply {
                    navFrom?.let { set(UsageEvent.CommonEventData.nav_from, it) }
                    sectionId?.let { set(UsageEvent.CommonEventData.section_id, it) }
                    referUrl?.let { set(UsageEvent.CommonEventData.refer_url, it) }
                }
                .submit()

        // Update onboarding
        OnboardingManager.setNavFrom(navFrom)
        // A link from "home" without a section_id falls back to the cover stories section before
        // onboarding receives it.
        if (sectionId == null && navFrom == "home") {
            sectionId = "flipboard/coverstories"
        }
        OnboardingManager.setSectionId(sectionId)
        OnboardingManager.setUrl(deepLink.toString())
        OnboardingManager.setReferUrl(referUrl)

        val promotionId = deepLink.getQueryParameter("promotion_id")
        // The promotion id is saved to user preferences only when nav_from is "promotion"; other
        // links leave any earlier value in place.
        if (navFrom == "promotion" && promotionId != null) {
            SettingsPreferences.getUserPreferences().edit().putString("install_promotion_id", promotionId).apply()
        }
    }

    private fun onAttributionChanged(attribution: AdjustAttribution) {
        // All three values are overwritten on each change, including with null.
        token = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }

    fun addUniqueIdParameter(udid: String) {
        Adjust.addGlobalCallbackParameter("unique_id", udid)
    }

    fun addUidParameter(uid: String) {
        Adjust.addGlobalCallbackParameter("uid", uid)
    }


}
