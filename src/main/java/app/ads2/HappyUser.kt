package app.ads2

import android.annotation.SuppressLint
import app.feed.text.PreferenceDelegates
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences

/**
 * Helper for checking if the user is active and not crashy.
 */
object HappyUser {
    /**
     * These preference keys are persisted, so renaming them loses the stored data.
     */
    private const val KEY_LAST_CRASH = "happy_user_key_last_crash"
    private const val KEY_DETAIL_VIEWS = "happy_user_key_detail_views_since_last_crash"
    private const val KEY_RECENT_LAUNCHES = "active_user_key_app_launches"
    private var pending = false

    @JvmStatic
    fun isHappyUser(): Boolean {
        val prefs = FlipboardManager.instance.sharedPreferences
        val config = ConfigManager.getConfig()

        // is user crash free?
        var time = prefs.getLong(KEY_LAST_CRASH, 0L)

        // set crash free time to NOW if its unset
        if (time == 0L) {
            time = System.currentTimeMillis()
            // The first check starts the crash-free clock, so a new user always fails the day
            // threshold on this call.
            FlipboardManager.instance.sharedPreferences.edit().putLong(KEY_LAST_CRASH, time)
                .apply()
        }

        // not crash free long enough
        if ((System.currentTimeMillis() - time) < config.happyUserMinimumDaysSinceLastCrash * (24 * 60 * 60 * 1000L)) {
            return false
        }

        // ensure the configured number of detail page views have happened since a crash
        if (prefs.getInt(
                KEY_DETAIL_VIEWS,
                0
            ) < config.happyUserMinimumDetailViewsSinceLastCrash
        ) {
            return false
        }

        // has user interacted with the app's UI in a locale specific init'd way?
        if (config.happyUserHasOwnLocale && !UiHelper.hasLocalizedComposeClearMsg()) {
            return false
        }

        // is the user recently active/has launched the app enough?
        return countAppLaunches() >= config.activeUserMinimumAppUsesLastPeriod
    }

    @JvmStatic
    @Synchronized
    fun setPending(value: Boolean) {
        // Guarded by the same lock as takePending so that a set cannot be lost between its read
        // and its reset.
        pending = value
    }

    @JvmStatic
    @Synchronized
    fun takePending(): Boolean {
        // Read-and-clear, so only one caller sees a true value.
        val wasPending = pending
        pending = false
        return wasPending
    }

    /**
     * Records the current app launch, dropping launches outside the configured period.
     */
    @JvmStatic
    fun recordAppLaunch() {
        // read past launches into a set
        val recentLaunches = PreferenceDelegates.getStringSetOrNull(
            SettingsPreferences.settingsPreferences,
            KEY_RECENT_LAUNCHES
        ) ?: emptySet()

        val config = ConfigManager.getConfig()

        // drop launches outside the configured period
        val validLaunches = recentLaunches
            .map { it.toLong() }
            .filter {
                // Launch times are stored as strings of epoch millis; the strings are parsed back
                // for this age check.
                System.currentTimeMillis() - it <
                    config.activeUserMinimumAppUsesPeriod * (24 * 60 * 60 * 1000L)
            }
            .map { it.toString() }
            .toMutableSet()

        // add the current launch and save
        validLaunches.add(System.currentTimeMillis().toString())
        // The write goes to FlipboardManager's preferences, while reads use SettingsPreferences.
        FlipboardManager.instance.sharedPreferences.edit()
            .putStringSet(KEY_RECENT_LAUNCHES, validLaunches).apply()
    }

    private fun countAppLaunches(): Int {
        // Stale entries are dropped only by recordAppLaunch, so this count can include launches
        // older than the period.
        return PreferenceDelegates.getStringSetOrNull(
            SettingsPreferences.settingsPreferences,
            KEY_RECENT_LAUNCHES
        )?.size ?: 0
    }

    /**
     * Logs a fatal crash, at which point the user is "sad"
     */
    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun resetCrashState() {
        // reset crash timestamp to the crash time
        FlipboardManager.instance.sharedPreferences.edit().putLong(
            KEY_LAST_CRASH,
            System.currentTimeMillis()
        ).remove(KEY_DETAIL_VIEWS).commit()
    }

    /**
     * Logs a successful detail page view.
     */
    @JvmStatic
    fun recordDetailView() {
        // increment detail page views since crash
        FlipboardManager.instance.sharedPreferences.edit()
            .putInt(
                KEY_DETAIL_VIEWS,
                FlipboardManager.instance.sharedPreferences.getInt(KEY_DETAIL_VIEWS, 0) + 1
            )
            .apply()
    }
}
