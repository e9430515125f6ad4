/*
 * Holds the state of the home-screen widgets in one lazily created instance. A cache maps each
 * widget id to a FlipboardWidgetSection and is guarded by its own lock. loadSection resolves a
 * widget's section from the preferences, reuses or replaces the cached wrapper, and then either
 * emits at once or starts a feed update and waits for it to end. The refresh alarm is one
 * repeating broadcast aimed at the medium provider that carries the ids of every provider's
 * widgets. scheduleRefresh always cancels it first, and removeAllWidgets cancels it once no widget
 * remains.
 */
package flipboard.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import app.math.PendingIntentFlags
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable

/**
 * Keeps the state of the home-screen widgets: which section each widget shows (the preference
 * "<appWidgetId>Section", the user's cover stories when unset), loading that section's feed, and
 * the periodic refresh that the widget settings' update interval asks for.
 */
class FlipboardWidgetManager private constructor() {

    /**
     * Logger under the "widget" tag.
     */
    val logger: FlipLog = FlipLog.create("widget")

    /**
     * Widget id to wrapper. Every read and write goes through synchronized(widgetSections),
     * because loads and removals can come from different threads.
     */
    private val widgetSections = mutableMapOf<Int, FlipboardWidgetSection>()

    /**
     * Emits the widget's section once it has items: at once when its feed is loaded, else after
     * the feed update that this call starts has finished (or failed, with what it has then).
     */
    fun loadSection(context: Context, appWidgetId: Int): Observable<FlipboardWidgetSection> {
        // defer moves the lookup and caching to subscription time. A section changed in the
        // preferences after this call is still picked up, and each subscription repeats the
        // lookup.
        return Observable.defer {
            val section = findSection(appWidgetId)
            // With neither a stored section nor cover stories, the observable completes without
            // emitting.
            if (section == null) {
                Observable.empty()
            } else {
                // The wrapper is reused only when it holds the very same Section object (===). A
                // widget moved to another section gets a new wrapper that replaces the old one.
                val widgetSection = synchronized(widgetSections) {
                    widgetSections[appWidgetId]?.takeIf { it.section === section }
                        ?: FlipboardWidgetSection(section).also { widgetSections[appWidgetId] = it }
                }
                // Fast path: the loaded items are still current, so they are flattened now and
                // emitted once.
                if (section.items.isNotEmpty() && !section.needsUpdate()) {
                    widgetSection.loadPrimaryItems()
                    Observable.just(widgetSection)
                } else {
                    // Any of Finished, Failed or Cancelled ends the wait, and take(1) completes
                    // after the first of them. The items are flattened even after a failure, so
                    // the widget gets whatever the section holds, possibly an empty list. The feed
                    // update starts when this observable is subscribed.
                    section.eventBus().events()
                        .filter { it is Section.FetchEvent.Finished || it is Section.FetchEvent.Failed || it is Section.FetchEvent.Cancelled }
                        .take(1)
                        .map {
                            widgetSection.loadPrimaryItems()
                            widgetSection
                        }
                        .doOnSubscribe { FeedUpdater.updateFeed(section, false) }
                }
            }
        }
    }

    /**
     * Reads the preference "<appWidgetId>Section". A missing preference or an unknown section id
     * falls back to the user's cover stories, which can also be null.
     */
    private fun findSection(appWidgetId: Int): Section? {
        val user = FlipboardManager.instance.user
        val sectionId = preferences.getString("${appWidgetId}Section", null)
        return sectionId?.let { user.getSectionById(it) } ?: user.coverStories
    }

    /** Forgets the sections of deleted widgets; the alarm stops once no widget is left. */
    fun removeAllWidgets(appWidgetIds: IntArray) {
        // Removing ids that were never cached does nothing.
        synchronized(widgetSections) {
            appWidgetIds.forEach { widgetSections.remove(it) }
        }
        // Asks AppWidgetManager again across all providers. Only an empty result cancels the
        // alarm.
        if (allWidgetIds(FlipboardManager.instance.appContext).isEmpty()) {
            cancelRefresh(FlipboardManager.instance.appContext)
        }
    }

    /** The first widget was placed: start the periodic refresh. */
    fun enable() {
        scheduleRefresh(FlipboardManager.instance.appContext)
    }

    /**
     * Sets the alarm that refreshes every widget at the update interval of the widget settings; an
     * interval of 0 or less ("never") only cancels it.
     */
    fun scheduleRefresh(context: Context) {
        // Cancelling first means a "never" interval leaves no alarm behind, and a new interval
        // starts counting from now.
        cancelRefresh(context)
        val interval = updateIntervalMillis()
        if (interval <= 0) {
            return
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME does not wake the device. Example: an interval of 3_600_000 fires about
        // an hour after this call, then roughly every hour, as the system batches inexact alarms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, refreshIntent(context))
    }

    private fun cancelRefresh(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(refreshIntent(context))
    }

    /**
     * Component, action and request code never change, so the PendingIntent built for cancel
     * matches the scheduled one, since PendingIntent matching ignores extras. FLAG_UPDATE_CURRENT
     * replaces the ids extra with the current set.
     */
    private fun refreshIntent(context: Context): PendingIntent {
        // The broadcast always goes to the medium provider, but its extra lists the ids of all
        // three providers.
        val intent = Intent(context, FlipboardWidgetMedium::class.java)
        intent.action = FlipboardWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.keyValue
        intent.putExtra("appWidgetIds", allWidgetIds(context))
        return PendingIntent.getBroadcast(context, REFRESH_REQUEST_CODE, intent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
    }

    /** The ids of every placed widget, of all the providers. */
    fun allWidgetIds(context: Context): IntArray {
        // With no AppWidgetManager the result is empty, which makes removeAllWidgets cancel the
        // alarm.
        val manager = AppWidgetManager.getInstance(context) ?: return IntArray(0)
        // Ids are joined in the order small, medium, large.
        return PROVIDERS.flatMap { manager.getAppWidgetIds(ComponentName(context, it)).asList() }.toIntArray()
    }

    /**
     * "1800000" gives 1_800_000. A non-numeric string or a missing value gives the hourly default
     * of 3_600_000. "0" gives 0, which scheduleRefresh treats as cancel only.
     */
    private fun updateIntervalMillis(): Long {
        // The settings screen stores the interval as a list preference value (a string).
        return when (val value = preferences.all[KEY_UPDATE_INTERVAL]) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: DEFAULT_UPDATE_INTERVAL_MILLIS
            else -> DEFAULT_UPDATE_INTERVAL_MILLIS
        }
    }

    companion object {
        const val KEY_UPDATE_INTERVAL = "pref_key_widget_update_interval_millis"
        private const val DEFAULT_UPDATE_INTERVAL_MILLIS = AlarmManager.INTERVAL_HOUR
        /**
         * A fixed request code, so every refreshIntent call yields a PendingIntent that matches
         * the scheduled one.
         */
        private const val REFRESH_REQUEST_CODE = 270301

        private val PROVIDERS = listOf(FlipboardWidgetSmall::class.java, FlipboardWidgetMedium::class.java, FlipboardWidgetLarge::class.java)

        /**
         * A by-lazy value, created on first access under Kotlin's default synchronized mode, so
         * every caller shares the one cache.
         */
        val instance: FlipboardWidgetManager by lazy { FlipboardWidgetManager() }

        /** The app's preferences, where the widgets keep their section and current item. */
        val preferences: SharedPreferences
            get() = FlipboardManager.instance.sharedPreferences
    }
}
