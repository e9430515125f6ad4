/*
 * Builds the usage events for login and for account attribution, each as UsageEvent.create, a
 * chain of set calls and then submit. During first launch, the method field is unknown in enter
 * and start events; in result events it is unknown only when the user left without signing in. In
 * every other case the method comes from FirstLaunchHelper. The objects hold no state, so their
 * calls can come in any order.
 */
package auth

import android.content.Context
import app.ads2.FirstLaunchHelper
import app.ads2.SignInManager
import app.ads2.AdjustTracker
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/**
 * The usage events of the login screen: a page entered, a sign-in started, and how it ended.
 */
object SignInUsage {

    /** The user's kind for the events' method: unknown, anonymous or existing. */
    fun currentMethodEventData(): UsageEvent.MethodEventData = FirstLaunchHelper.getMethodEventData()

    /** Without a usable network the login screen does not try to sign in. */
    fun isOffline(context: Context): Boolean = !FlipboardManager.instance.networkManager.isNetworkUsable()

    /**
     * Sent when a login page opens; during first launch the user's kind is not looked up.
     */
    fun trackScreenEnter(inFirstLaunch: Boolean, pageName: String, navFrom: String, category: UsageEvent.EventCategory) {
        UsageEvent.create(UsageEvent.EventAction.enter, category)
            .set(CommonEventData.type, pageName)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else currentMethodEventData())
            .submit()
    }

    fun trackSignInStart(inFirstLaunch: Boolean, category: UsageEvent.EventCategory, navFrom: String, signInMethod: SignInManager.SignInMethod) {
        // During first launch nav_from is always "continue", whatever navFrom holds; target_id
        // carries the chosen sign-in method and type is always connect.
        UsageEvent.create(UsageEvent.EventAction.tap_action, category)
            .set(CommonEventData.nav_from, if (inFirstLaunch) "continue" else navFrom)
            .set(CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else currentMethodEventData())
            .set(CommonEventData.target_id, signInMethod)
            .set(CommonEventData.type, UsageEvent.EventDataType.connect)
            .submit()
    }

    /**
     * How the login screen ended: [success] 1 when signed in (into an account that existed when
     * [isExistingUser]), 0 when left without signing in.
     */
    fun trackSignInResult(
        inFirstLaunch: Boolean,
        category: UsageEvent.EventCategory,
        pageName: String,
        navFrom: String,
        signInMethod: SignInManager.SignInMethod?,
        isExistingUser: Boolean,
        userCredential: SignInManager.UserCredential?,
        success: Int
    ) {
        // The method value is chosen by the when below. For example, success 1 with isExistingUser
        // false gives new_user, and success 0 during first launch gives unknown.
        UsageEvent.create(UsageEvent.EventAction.exit, category)
            .set(CommonEventData.type, pageName)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.target_id, signInMethod)
            .set(CommonEventData.success, success)
            .set(CommonEventData.method, when {
                // Only 0 means the user left without signing in; any other value, not just 1, goes
                // on to existing_user or new_user.
                success == 0 -> if (inFirstLaunch) UsageEvent.MethodEventData.unknown else currentMethodEventData()
                isExistingUser -> UsageEvent.MethodEventData.existing_user
                else -> UsageEvent.MethodEventData.new_user
            })
            .set("smart_lock", userCredential?.fromSmartLock)
            .submit()
    }
}

/** Attribution of new and returning accounts to the install's campaign. */
object AccountAttribution {
    /** A sign-in finished: reported as an account made or a login, with the install's campaign. */
    fun onAccountAuthenticated(isExistingUser: Boolean) {
        // The tracker token and the campaign fields are read from AdjustTracker at the moment of
        // the call.
        UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)
            .set(CommonEventData.type, if (isExistingUser) "login" else "account_created")
            .set(CommonEventData.tracker_token, AdjustTracker.token)
            .set(CommonEventData.ad_campaign, AdjustTracker.adCampaign)
            .set(CommonEventData.ad_group, AdjustTracker.adGroup)
            .submit()
    }
}
