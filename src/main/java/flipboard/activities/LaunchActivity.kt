/*
 * Acts as the launcher entry point. It drops launches that are not the task root, records shortcut
 * and widget origins, routes to one of three destinations and then finishes itself. On first
 * launch it reads a stored Play Store referral JSON from shared preferences. A valid referral is
 * opened through the referral handler and then removed; otherwise the first-launch flow starts
 * with a flag asking it to subscribe to the referral. Later launches go straight to the section
 * screen that createSectionIntent picks from the current navigation mode.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import app.ads2.LengthenUrlHandler as FlipitReferral
import app.ads2.Navigation
import app.usage.UsageEvents

import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.json.Json
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog

class LaunchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fromCustomShortcut = intent.getBooleanExtra("from_custom_shortcut", false)
        // When this activity lands on top of an existing task rather than at its root, it finishes
        // at once so the existing task is shown unchanged; a launch from the custom shortcut skips
        // this check and always proceeds.
        if (!isTaskRoot && !fromCustomShortcut) {
            finish()
            return
        }
        if (fromCustomShortcut) {
            FlipboardManager.instance.pendingNavFrom = "app_icon"
        }
        // Tablets and other devices get different requested orientations, set before any
        // navigation starts.
        requestedOrientation = if (FlipboardManager.instance.isTablet) 2 else 1
        if (intent.getStringExtra("launch_from") == "widget") {
            UsageEvents.trackWidgetTap(intent, null, null, null)
        }
        if (FlipboardManager.instance.isFirstLaunch) {
            val playStoreReferrerJson = FlipboardManager.instance.sharedPreferences.getString("key_playstore_flipit_redirect", null)
            // A null or blank stored value gives a null referral without any JSON parsing.
            val playStoreReferrer = if ((playStoreReferrerJson == null) || playStoreReferrerJson.isBlank()) {
                null
            } else {
                if (FlipLog.mainLog.isEnabled()) {
                    Log.i(FlipLog.Companion.getTAG(), "LaunchActivity has a playstore referral")
                }
                Json.fromStringAs(playStoreReferrerJson, LengthenURLResponse::class.java)
            }
            if (FlipitReferral.isValid(playStoreReferrer)) {
                if (FlipLog.mainLog.isEnabled()) {
                    Log.i(FlipLog.Companion.getTAG(), "LaunchActivity handling flipit referral")
                }
                FlipitReferral.open(
                        this,
                        playStoreReferrer!!.result,
                        "firstlaunch",
                        null)
                // Removing the key after opening it means a later first-launch pass will not
                // replay the same referral.
                FlipboardManager.instance.sharedPreferences.edit().apply {
                    remove("key_playstore_flipit_redirect")
                    apply()
                }
            } else {
                if (FlipLog.mainLog.isEnabled()) {
                    Log.i(FlipLog.Companion.getTAG(), "LaunchActivity - either no or not a valid lengthenURLResponse")
                }
                val firstLaunchIntent = Navigation.createFirstLaunchIntent(this, "firstlaunch")
                firstLaunchIntent.putExtra("subscribe_to_play_store_referral", true)
                startActivity(firstLaunchIntent)
            }
        } else {
            startActivity(createSectionIntent(this, "startup"))
            // Passing 0 for both animations means the switch from this launcher screen to the
            // section screen is not animated.
            overridePendingTransition(0, 0)
        }
        // Every branch, including the referral and first-launch ones, ends here, so this activity
        // never stays on the back stack.
        finish()
    }

    companion object {

        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            return createSectionIntent(context, navFrom)
        }

        /**
         * Constructs an Intent to open [TabletTocActivity] or [HomeCarouselActivity], depending on the currently
         * set navigation mode.
         */
        fun createSectionIntent(context: Context, navFrom: String, sectionIdToOpen: String? = null): Intent {
            // Only HOME_CAROUSEL selects the carousel; every other mode falls through to
            // TabletTocActivity, and sectionIdToOpen is passed on unchanged, null by default.
            return when (FlipboardManager.instance.navigationMode) {
                FlipboardManager.NavigationMode.HOME_CAROUSEL ->
                    HomeCarouselActivity.buildIntent(context, navFrom = navFrom, sectionIdToOpen = sectionIdToOpen)
                else ->
                    TabletTocActivity.buildIntent(context, navFrom = navFrom, sectionIdToOpen = sectionIdToOpen)
            }
        }
    }
}
