package app.ads2

import android.content.Context
import flipboard.toolbox.usage.UsageEvent

/**
 * Records the steps that a person coming from another app (the briefing partner app) takes into
 * this one: each step is a usage event named by [eventName], with where it came from.
 */
object EventTracker {

    @JvmStatic
    fun track(context: Context, navFrom: String?, eventName: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
            .set(UsageEvent.CommonEventData.type, eventName)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    @JvmStatic
    fun trackNavFrom(context: Context, navFrom: String?, eventName: String) = track(context, navFrom, eventName)

    @JvmStatic
    fun trackEvent(context: Context, navFrom: String?, eventName: String) = track(context, navFrom, eventName)
}
