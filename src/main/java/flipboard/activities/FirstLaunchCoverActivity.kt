package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.viewModels
import app.feed.data.BranchLaunchProperties
import com.flipboard.branch.BranchProvider
import app.math.AnalyticsSession
import app.math.observeMain
import app.math.subscribeOnIo as subscribeIo
import flipboard.gui.FirstLaunchCoverView
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import app.ads2.LengthenUrlHandler
import app.ads2.FirstLaunchHelper
import javax.inject.Inject
import onboarding.OnboardingManager
import app.rx.bind
import app.feed.text.UiUtils

/**
 * First-launch cover screen. It logs enter and exit usage events, hands off to onboarding or the
 * topic picker, and schedules a reminder if the user leaves while still on first launch.
 */
class FirstLaunchCoverActivity : FirstLaunchCoverActivityBase() {
    @Inject
    lateinit var branchProvider: BranchProvider

    private var isInForeground = false
    private var navFrom: String? = null
    private var partnerId: String? = null
    private val viewModel: BranchLaunchState by viewModels()
    /**
     * Lazy because the category depends on the view model, which can only be read once the
     * activity is attached. The first read fixes the category for every later event.
     */
    private val eventCategory by lazy {
        resolveEventCategory()
    }

    private fun resolveEventCategory(): UsageEvent.EventCategory {
        return if (viewModel.isBranchFirstLaunch) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else UsageEvent.EventCategory.firstlaunch
    }

    override fun getPageName(): String {
        return "firstlaunch_cover"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoRotate = false

        val coverView = FirstLaunchCoverView(this).apply {
            continueButton.setOnClickListener { logExitAndNavigate() }
        }
        setContentView(coverView)

        // Counts shares started from this activity only. The count is reported as view_count and
        // quantity when the cover is entered.
        AnalyticsSession.observe()
            .filter { it is AnalyticsSession.Message.Share && it.activity === this }
            .doOnNext {
                val sharedPreferences = SettingsPreferences.settingsPreferences
                val numViews = sharedPreferences.getInt("app_view_count", 0)
                sharedPreferences.edit().putInt("app_view_count", numViews + 1).apply()
            }
            .bind(this)
            .subscribe()

        val intent = intent
        // The extra is consumed so a recreated activity does not report the notification click
        // twice.
        if (UiUtils.consumeBooleanExtra(intent, "extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onNotificationClicked()
        }

        navFrom = intent.getStringExtra("flipboard_nav_from")
        partnerId = intent.getStringExtra("usage_partner_id")

        // Open the Play Store referral target only if it resolves within two seconds
        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            val startTime = SystemClock.elapsedRealtime()
            OnboardingManager.lengthenedReferralUrl
                    .subscribeIo()
                    .observeMain()
                    .doOnNext { lengthenUrlResponse ->
                        val now = SystemClock.elapsedRealtime()
                        // A referral URL that arrives after two seconds is dropped so the user is
                        // not moved off the cover after already seeing it. Example: a start at
                        // 1000 ms and a response at 3500 ms gives 2500 > 2000, so nothing happens.
                        if (now - startTime > 2000L) {
                            if (FlipLog.main.isEnabled) {
                                Log.i(FlipLog.tag, "FirstLaunchCoverActivity handle timeout")
                            }
                            return@doOnNext
                        }
                        LengthenUrlHandler.open(this, lengthenUrlResponse.result, "firstlaunch", null)
                        finish()
                    }
                    .doOnError { }
                    .bind(this)
                    .subscribe()
        }

        // Set before onResume so the first resume skips logEnterEvent. The enter event for the
        // launch comes from onBranchResult instead.
        isInForeground = true
        branchProvider.handleAppLaunch(this) { onBranchResult(it) }
    }

    private fun logExitAndNavigate() {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, eventCategory)
        usageEvent.set(UsageEvent.CommonEventData.type, "cover")
        usageEvent.set(UsageEvent.CommonEventData.success, 1)
        usageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.partner_id, partnerId)
        usageEvent.submit()
        val onboarding = OnboardingManager
        if (onboarding.shouldShowOnboarding()) {
            onboarding.startOnboarding(this, navFrom ?: "")
        } else {
            TopicPickerActivity.launch(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The reminder is scheduled only while first launch is still pending. onResume cancels it
        // again if the user comes back.
        if (FlipboardManager.instance.isFirstLaunch) {
            FirstLaunchReminderReceiver.scheduleReminder(this)
        }
    }

    override fun onPause() {
        isInForeground = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        FirstLaunchHelper.showFirstLaunchDialogs(this)
        FirstLaunchReminderReceiver.cancelReminder(this)

        // Only a resume that follows a pause logs a new enter event, because onPause cleared the
        // flag.
        if (!isInForeground) {
            logEnterEvent()
        }

    }

    private fun logEnterEvent() {
        val numViews = SettingsPreferences.settingsPreferences.getInt("app_view_count", 0)
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
        usageEvent.set(UsageEvent.CommonEventData.type, "cover")
        usageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.partner_id, partnerId)
        usageEvent.set(UsageEvent.CommonEventData.view_count, numViews)
        usageEvent.submit()

        val bundle = Bundle()
        bundle.putString("source", navFrom)
        bundle.putInt("quantity", numViews)
        FlipboardManager.instance.analytics.logEvent("first_launch_cover", bundle)
    }

    /**
     * The Branch result is not read. Its arrival only triggers the launch's enter event.
     */
    private fun onBranchResult(props: BranchLaunchProperties?) {
        logEnterEvent()
    }
}
