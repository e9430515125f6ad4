/*
 * Implements the UsageManager hooks: JSON serialization, per-event fields such as session, device,
 * user, network and experiments, and logging after events are sent. It passes sendToFirebase and
 * logToServer to the base constructor. Construction stores the object in the companion's instance,
 * which reportCrash needs. It then schedules a daily session renewal, renews the session at once
 * and reacts to network-available events. renewSession is the only writer of sessionId. Each call
 * also bumps the launch counters in shared preferences.
 */
package app.usage

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import app.ads2.logToServer
import features.FeatureFlags
import app.feed.text.UiUtils
import app.math.CommonUtils
import app.math.StringFormatter
import app.math.normalizeOperatorName
import flipboard.abtest.ExperimentManager
import flipboard.io.NetworkAvailableEvent
import flipboard.json.Json
import flipboard.json.readAll
import flipboard.service.ConfigManager
import flipboard.service.ContentGuideRepository
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.util.FlipLog
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * UsageTracker handles analytics tracking and sends to usage / logging endpoint.
 */
class UsageTracker(appContext: Context, httpClient: OkHttpClient) : UsageManager(appContext, httpClient, UsageTracker.Companion::sendToFirebase, ::logToServer) {

    override var sessionId: String? = null
    private val usageLog = FlipLog.getOrCreateLog("usage")
    /**
     * Built once, on the first read of version, then reused for every event.
     */
    private val appVersion: String by lazy { buildAppVersion() }

    companion object {
        /**
         * Set in init. Until a UsageTracker has been constructed, reading this, as reportCrash
         * does, throws because it is lateinit.
         */
        lateinit var instance: UsageTracker

        /**
         * Copies event_data into a Bundle and keeps Int, Long, String, Float and Double values
         * typed. Any other value is stored through toString(). The event name joins category and
         * action with an underscore, so category "general" with action "crash_report" logs as
         * "general_crash_report".
         */
        fun sendToFirebase(usageEvent: UsageEvent) {
            val bundle = Bundle()
            usageEvent.event_data?.entries?.forEach {
                val key = it.key
                val value = it.value
                when (value) {
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is String -> bundle.putString(key, value)
                    is Float -> bundle.putFloat(key, value)
                    is Double -> bundle.putDouble(key, value)
                    else -> bundle.putString(key, value.toString())
                }
            }
            FlipboardManager.getInstance().analytics.logEvent("${usageEvent.event_category}_${usageEvent.event_action}", bundle)
        }

        @Suppress("unused")
        fun reportCrash(thread: Thread, ex: Throwable) {
            val crashEvent = UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, FlipboardManager.getInstance().crashInfo.lastSectionId)
                    .set(UsageEvent.CommonEventData.item_id, FlipboardManager.getInstance().crashInfo.lastItemId)
                    .set(UsageEvent.CommonEventData.url, FlipboardManager.getInstance().crashInfo.lastItemSourceUrl)
                    .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.getInstance().crashInfo.lastEnteredScreen)
                    .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                    .set(UsageEvent.CommonEventData.target_id, thread.name)

            // Queued through addToCache rather than sent here.
            instance.addToCache(listOf(crashEvent))
        }

        /**
         * Picks one hard-coded version name and code pair for TV devices and another for all other
         * devices.
         */
        private fun buildAppVersion() = UsageManager.constructAppVersionString(
            if (FlipboardManager.getInstance().isTvDevice) "3.4.9" else "4.3.37",
            if (FlipboardManager.getInstance().isTvDevice) 3199 else 5502,
            FlipboardManager.getInstance().isInternalBuildFlag,
            false
        )
    }

    init {
        instance = this
        // We roll the session (new ID) every day
        val nowCal = Calendar.getInstance()
        // Adds whole hours and minutes plus one extra minute, and ignores seconds. At 23:30 this
        // gives 82,800,000 + 1,800,000 + 60,000 = 84,660,000 ms.
        val msSinceMidnight = 1000L * 60 * 60 * nowCal.get(Calendar.HOUR_OF_DAY) + 1000L * 60 * nowCal.get(Calendar.MINUTE) + 1000L * 60
        // At 23:30 that leaves 86,400,000 − 84,660,000 = 1,740,000 ms, so the first renewal fires
        // about 29 minutes later. At 23:59 or later the delay works out to zero.
        val msUntilMidnight = 1000L * 60 * 60 * 24 - msSinceMidnight

        // After the first run the timer repeats every 24 hours.
        Timer("usage").schedule(object : TimerTask() {
            override fun run() {
                renewSession()
            }
        }, msUntilMidnight, 1000L * 60 * 60 * 24)

        // Without this call sessionId stays null until the first timer run.
        renewSession()

        // Only NetworkAvailableEvent reaches networkBecameAvailable; other connection events are
        // filtered out.
        FlipboardManager.getInstance().networkManager.connectionEvents().filter { it is NetworkAvailableEvent }.subscribe {
            networkBecameAvailable()
        }
    }

    override fun onUsageEventsSent(usageEvents: List<UsageEvent>) {
        // Now that usage events have been sent, log them.
        if (usageLog.isEnabled) {
            // Each event logs a category/action header at info level. Its prod_type, properties
            // and event_data follow at debug level.
            for (usageEvent in usageEvents) {
                usageLog.i("${usageEvent.event_category} / ${usageEvent.event_action}:")
                usageEvent.prod_type?.let { prodType ->
                    usageLog.d("    prod_type: $prodType")
                }
                usageEvent.properties?.let { properties ->
                    usageLog.d("    properties: " + CommonUtils.getPrettyJSON(serialize(properties)).replace("\n", "\n    "))
                }
                usageEvent.event_data?.let { eventData ->
                    usageLog.d("    event_data: " + CommonUtils.getPrettyJSON(serialize(eventData)).replace("\n", "\n    "))
                }
            }
        }
    }

    override fun serialize(usageEvent: Any): String {
        return Json.toJson(usageEvent)
    }

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        Json.writeJson(usageEvent, outputStream)
    }

    override fun readValues(inputStream: InputStream): List<UsageEvent> {
        return Json.fromJsonStreaming(inputStream, UsageEvent::class.java).readAll()
    }

    /**
     * Also runs from the daily timer, so both counters rise on timer renewals as well as at
     * construction.
     */
    fun renewSession() {
        if (usageLog.isEnabled) {
            usageLog.d("Renewing session ID")
        }
        val sharedPreferences = FlipboardManager.getInstance().sharedPreferences
        val launchCount = sharedPreferences.getInt("launchCount", 0)
        val currentVersionLaunchCount = sharedPreferences.getInt("currentVersionLaunchCount", 0)
        val newLaunchCount = launchCount + 1
        sharedPreferences
                .edit()
                .putInt("launchCount", newLaunchCount)
                .putInt("currentVersionLaunchCount", currentVersionLaunchCount + 1)
                .apply()
        val nowCal = Calendar.getInstance()
        val year = nowCal.get(Calendar.YEAR) % 100
        val dayNumber = nowCal.get(Calendar.DAY_OF_YEAR)
        // The session ID is two-digit year, three-digit day of year, then the last two digits of
        // the launch count. For day 42 and newLaunchCount 137, the last two parts are "042" and
        // "37".
        sessionId = StringFormatter.format("%02d-%03d-%02d", year, dayNumber, newLaunchCount % 100)
    }

    override val activatedVersion: String get() {
        return FlipboardManager.getInstance().debugEnabled().toString()
    }

    override val appMode: String get() {
        return FlipboardManager.getInstance().preferenceStore.appMode
    }

    override val productType: UsageEvent.ProductType get() {
        return if (FlipboardManager.getInstance().isTvDevice) {
            UsageEvent.ProductType.briefing_plus
        } else {
            UsageEvent.ProductType.android
        }
    }

    override val contentGuideEdition: String get() {
        return ContentGuideRepository.getCurrentEdition()?.locale
           ?: ContentGuideRepository.getContentGuideLocale()
    }

    override val udid: String get() {
        return FlipboardManager.getInstance().udid
    }

    override val userId: Long get() {
        return FlipboardManager.getInstance().user.uid.toLong()
    }

    override val usageUrl: String get() {
        val config = ConfigManager.getConfig()
        // Internal builds report to the beta host.
        return if (FlipboardManager.getInstance().isInternalBuildFlag) config.betaUsageV2Host else config.usageV2Host
    }

    override val version: String get() {
        return appVersion
    }

    override val fromBriefing: Boolean? get() {
        // Returns null rather than false when the preference is false or missing.
        return if (FlipboardManager.getInstance().sharedPreferences.getBoolean("from_briefing", false)) true else null
    }

    override val runningExperiments: String get() {
        return ExperimentManager.getAllExperiments()
    }

    override val network: String get() {
        return FlipboardManager.getInstance().networkManager.connectionType
    }

    override val networkOperatorName: String? get() {
        val telephonyManager = FlipboardManager.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The normalized operator name, or null when the system reports none.
        return telephonyManager.networkOperatorName?.normalizeOperatorName()
    }

    override val isInDarkTheme: Boolean get() {
        return UiUtils.isInNightMode(FlipboardManager.getInstance().context)
    }

    override val referringCampaign: String? get() {
        return FlipboardManager.getInstance().sharedPreferences.getString("campaign", null)
    }

    override val variant: String? get() {
        return if (FeatureFlags.isNglEnabled()) "ngl" else null
    }
}
