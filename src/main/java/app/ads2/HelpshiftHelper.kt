package app.ads2

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import app.feed.text.PreferenceDelegates
import app.feed.text.UiUtils
import app.helpshift.HelpshiftSdk
import app.math.DisplayUtils.displayMetrics
import app.math.lazyDelegate
import app.push.PushHelper
import com.google.firebase.FirebaseApp
import flipboard.core.R
import flipboard.service.ContentGuideRepository
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent
import java.util.Locale

/**
 * Helper for interacting with the Helpshift SDK.
 */
object HelpshiftHelper {
    /**
     * The flag is persisted, so the token callback is registered only until a token has been sent
     * once.
     */
    private var isFcmTokenRegistered: Boolean by lazyDelegate { createFcmTokenPref() }

    private fun createFcmTokenPref() = with(PreferenceDelegates) { SettingsPreferences.settingsPreferences.booleanPref(
        "helpshift_x_fcm_key_registered",
        false
    ) }

    /**
     * Returns the tags and custom issue fields to attach to a Helpshift chat ticket.
     */
    private fun buildMetadata(context: Context): Map<String, Any> {
        val map: MutableMap<String, Any> = mutableMapOf()

        // add device locale
        val locale = Locale.getDefault()
        val tags: MutableList<String> = ArrayList()

        // if using bundled edition, add a tag as a quick way to separate!
        if (UiUtils.isSystemApp(context)) {
            tags.add("bundled")
        }

        // if this user is chinese, add locale tag that will display in chat heading
        // this is required to differentiate different chinese regions
        if (Locale.CHINESE.language == locale.language) {
            // The full locale, such as language plus region, separates Chinese regions.
            tags.add(locale.toString())
        }
        map["tags"] = tags.toTypedArray()

        // add custom data that will display as inline data in the chat
        val customIssueFields: MutableMap<String, Any> = LinkedHashMap()
        // Each custom field is a map of type and value, in the shape used for Helpshift custom
        // issue fields.
        customIssueFields["udid"] = mapOf(
            "type" to "singleline",
            "value" to FlipboardManager.instance.udid
        )
        customIssueFields["tuuid"] = mapOf(
            "type" to "singleline",
            "value" to FlipboardManager.instance.tuuid
        )
        customIssueFields["ui_style"] = mapOf(
            "type" to "singleline",
            "value" to FlipboardManager.instance.navigationMode.name
        )
        val metrics = displayMetrics
        customIssueFields["display_info"] = mapOf(
            "type" to "singleline",
            "value" to "${metrics.widthPixels}x${metrics.heightPixels}, densityScale=${metrics.density}"
        )
        customIssueFields["font_scale"] = mapOf(
            "type" to "singleline",
            "value" to metrics.scaledDensity.toString()
        )
        customIssueFields["content_guide_edition"] = mapOf(
            "type" to "singleline",
            "value" to ContentGuideRepository.getContentGuideLocale()
        )
        map["customIssueFields"] = customIssueFields
        return map
    }

    private fun onFcmToken(s: String?) {
        // A null token is ignored and leaves the registered flag unset.
        s?.also { registerToken(it) }
    }

    private fun identifyUser() {
        val user = FlipboardManager.instance.user
        if (user.isNotLoggedIn()) {
            // clear the Helpshift user when nobody is logged in
            HelpshiftSdk.logout()
        } else {
            val account = user.findAccountByService("flipboard")
            HelpshiftSdk.login(
                mapOf(
                    "userId" to user.uid,
                    "userEmail" to account?.email,
                    "userName" to account?.name
                )
            )
        }
    }

    /**
     * Show the help conversation view
     */
    @JvmStatic
    fun showConversation(activity: Activity, navFrom: String) {
        val eventHelp = UsageEvent.create(
            UsageEvent.EventAction.open_helpshift_chat,
            UsageEvent.EventCategory.general
        )
        eventHelp.set(UsageEvent.CommonEventData.nav_from, navFrom)
        eventHelp.submit()
        // The user is identified before each Helpshift screen so its session matches the current
        // login.
        identifyUser()
        HelpshiftSdk.showConversation(activity, buildMetadata(activity))
    }

    /**
     * Show the general faq view
     */
    @JvmStatic
    fun showFaq(activity: Activity) {
        identifyUser()
        HelpshiftSdk.showFaqs(activity, buildMetadata(activity))
    }

    fun init(application: Application) {
        // init helpshift with our defaults
        val config = mutableMapOf(
            "notificationIcon" to R.drawable.flipboard_status_bar
        )
        if (FlipboardManager.instance.isPhone) {
            config["screenOrientation"] = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        HelpshiftSdk.init(
            application,
            if (FlipboardManager.instance.isTvDevice) "HELPSHIFT_APP_ID_SECONDARY" else "HELPSHIFT_APP_ID",
            "helpdesk.example", config
        )

        // register for push, but if we already have a token, don't do again; push needs Firebase
        // to be set up in this process
        if (!isFcmTokenRegistered && FirebaseApp.getApps(application).isNotEmpty()) {
            PushHelper.registerFcmTokenCallback(::onFcmToken)
        }
    }

    /**
     * Handle possible Helpshift push.

     * @param data          map of "extras", form FCM payload
     *
     * @return true if helpshift handled, false otherwise
     */
    fun handlePush(data: Map<String, String>): Boolean {
        // Only payloads whose origin is "helpshift" are consumed.
        if ("helpshift" == data["origin"]) {
            HelpshiftSdk.handleNotification(data)
            return true
        }
        return false
    }

    /**
     * Register token with Helpshift
     */
    fun registerToken(token: String) {
        // The flag is set before the SDK call, so a failing call still marks the token as
        // registered.
        isFcmTokenRegistered = true
        HelpshiftSdk.registerDeviceToken(token)
    }

    fun showSection(activity: Activity, publishId: String) {
        identifyUser()
        HelpshiftSdk.showSection(activity, publishId, buildMetadata(activity))
    }
}
