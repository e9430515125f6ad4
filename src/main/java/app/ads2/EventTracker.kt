/*
 * The three open aliases call openMainActivity, and trackFollow starts HomeCarouselActivity
 * itself. trackNavFrom launches nothing and only submits a usage event.
 */
package app.ads2

import android.app.Activity
import android.content.Context
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.board.HomeCarouselActivity
import flipboard.toolbox.usage.UsageEvent

/**
 * Hand-offs to the main Flipboard screen from places that can't finish an action themselves: a
 * TV device, or the Briefing+ build, without a signed-in account. [source] (one of the
 * "briefing_plus_*" keys) tells the main screen what the user was doing, as "launch_from".
 */
object EventTracker {

    /** Opens the main screen; see [openMainActivity]. */
    @JvmStatic
    fun open(context: Context, navFrom: String?, source: String?) {
        // A null navFrom becomes "unknown" before the main screen is opened.
        openMainActivity(context, navFrom ?: "unknown", source)
    }

    /** Same as [open]. */
    @JvmStatic
    fun track(context: Context, navFrom: String?, source: String?) {
        open(context, navFrom, source)
    }

    /** Same as [open]. */
    @JvmStatic
    fun trackEvent(context: Context, navFrom: String?, source: String?) {
        open(context, navFrom, source)
    }

    /**
     * Records that the main screen itself was reached in hand-off mode (it is already open, so
     * nothing is launched).
     */
    @JvmStatic
    fun trackNavFrom(activity: Activity, navFrom: String?, source: String?) {
        // Submitted right away; here source is recorded as the event's type, not as "launch_from".
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.type, source)
            .submit()
    }

    /**
     * Opens the main screen on [link]'s section, where the user can follow it once signed in;
     * with [finishCurrent] the screen that asked closes.
     */
    @JvmStatic
    fun trackFollow(activity: Activity, link: ValidSectionLink?, finishCurrent: Boolean, navFrom: String?, source: String?) {
        // Without a link, no action is attached and the main screen is opened with no section
        // action.
        val action = link?.let { HomeCarouselActivity.Action.SectionAction(it.remoteId) }
        // As in open, a null navFrom becomes "unknown".
        val intent = HomeCarouselActivity.createIntentWithAction(activity, navFrom ?: "unknown", action)
            .putExtra("launch_from", source)
        activity.startActivity(intent)
        // The asking screen finishes only after the main screen's launch has been requested.
        if (finishCurrent) {
            activity.finish()
        }
    }
}
