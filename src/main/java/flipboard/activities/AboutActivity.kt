package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import flipboard.abtest.RemoteFlags
import flipboard.core.R
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import app.ads2.Navigation
import app.ads2.UiHelper
import app.push.PushHelper
import app.math.StringFormatter
import utils.toDisplayString

class AboutActivity : FlipboardActivity() {
    /**
     * Counts ACTION_DOWN events since the last ACTION_UP. A gesture that ends without ACTION_UP,
     * such as a cancel, leaves it raised.
     */
    private var tapCount: Int = 0
    private var touchDownX: Float = 0.toFloat()
    private var touchDownY: Float = 0.toFloat()

    override fun getPageName(): String {
        return "about"
    }

    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        when (me.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                tapCount++
                touchDownX = me.x
                touchDownY = me.y
            }
            MotionEvent.ACTION_UP -> {
                // One touch-down, under 50px of sideways drift and more than 400px downward
                // movement is passed to the normal dispatch.
                if (tapCount == 1 && Math.abs(me.x - touchDownX) < 50 && me.y > touchDownY + 400) { // swipe down
                    return super.dispatchTouchEvent(me)
                }
                // Two touch-downs and a rightward move of more than 100px with little vertical
                // drift are consumed without any action.
                if (tapCount == 2 && Math.abs(me.y - touchDownY) < 50 && me.x > touchDownX + 100) {
                    // swipe right has no effect
                    return true
                }
                // Three touch-downs with the same rightward swipe open the detail URL, then fall
                // through to the reset below.
                if (tapCount == 3 && Math.abs(me.y - touchDownY) < 50 && me.x > touchDownX + 100) {
                    // swipe right
                    UiHelper.openDetailFromUrl(this, "https://links.example/about-android", null)
                }
                // Any release after more than one touch-down is consumed and restarts the count.
                if (tapCount > 1) {
                    tapCount = 0
                    return true
                }
                tapCount = 0
            }
        }
        // While more than one touch-down is counted, every other event is swallowed before
        // reaching the views.
        if (tapCount > 1 || super.dispatchTouchEvent(me)) {
            return true
        }
        return false
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // If super.onCreate left the activity finishing, no views are set up.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.about_screen)

        val flipboardVersion: TextView = findViewById(R.id.about_flipboard_version)
        val flipboardCopyright: TextView = findViewById(R.id.about_flipboard_copyright)
        val buildDate: TextView = findViewById(R.id.about_build_date)
        val udid: TextView = findViewById(R.id.about_udid)
        val fcmToken: TextView = findViewById(R.id.about_fcm_token)
        val userid: TextView = findViewById(R.id.about_userid)
        val onboardingTrackerState: TextView? = findViewById(R.id.about_onboarding_tracker_state)
        val logo: View = findViewById(R.id.about_flipboard_logo)

        // The remote flag defaults to true, so the long press is wired unless Remote Config sets
        // it false.
        if (RemoteFlags.enableAdsPartnerSettings()) {
            logo.setOnLongClickListener { view ->
                openDebugSettings(logo, view)
            }
        }

        val app: String = getString(R.string.flipboard_app_title)
        flipboardVersion.text = StringFormatter.format("%s %s", app, FlipboardManager.instance.versionName)
        flipboardCopyright.text = StringFormatter.format("%s", getString(R.string.about_screen_copyright))
        buildDate.text = FlipboardManager.instance.buildNumber + ", store"
        // A null udid leaves the text unset.
        udid.text = FlipboardManager.instance.udid.takeIf { it != null }?.toDisplayString()

        // The FCM token row is hidden once the token callback runs.
        PushHelper.getToken {
            hideFcmTokenView(fcmToken, this, it)
        }

        @Suppress("UNUSED_VARIABLE") val userId = FlipboardManager.instance.user.uid
        // The user id row is always hidden.
        userid.visibility = View.GONE

        // The layout must contain this view, or the !! throws.
        onboardingTrackerState!!.visibility = View.GONE

        findViewById<View>(R.id.about_terms_of_use).setOnClickListener { view ->
            openTermsOfUse(this, view)
        }
        findViewById<View>(R.id.about_privacy_policy).setOnClickListener { view ->
            openPrivacyPolicy(this, view)
        }
        findViewById<View>(R.id.about_licenses).setOnClickListener { view ->
            openLicenses(this, view)
        }
    }

    private fun hideFcmTokenView(view: TextView, activity: AboutActivity, string: String?) {
        view.visibility = View.GONE
    }

    private fun openLicenses(activity: AboutActivity, view: View) {
        Navigation.openLicenses(activity, "about")
    }

    private fun openPrivacyPolicy(activity: AboutActivity, view: View) {
        val title = getString(R.string.about_screen_privacy_policy)
        Navigation.openUrlFragment(activity,
            title,
            ConfigManager.config.privacyPolicyURLString,
            "about")
    }

    private fun openTermsOfUse(activity: AboutActivity, view: View) {
        val title = getString(R.string.about_screen_terms_of_use)
        Navigation.openUrlFragment(activity, title,
            ConfigManager.config.termsOfUseURLString,
            "about")
    }

    /**
     * Returns true to consume the long press, so no regular click follows.
     */
    private fun openDebugSettings(view: View, view1: View): Boolean {
        with (view.context) {
            PartnerAdsPreferenceActivity.launch(this)
        }
        return true
    }
}
