package ads.reporting

import android.os.Bundle
import android.view.View
import app.ads2.UserCommsManager
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import features.FeatureFlags

interface ScrollToTopHandler {

    /**
     * Offers a way back to [position] after jumping to the top, either as a local snackbar or through the
     * user comms API. Returns the snackbar when one was shown locally.
     */
    fun createUndoSnackbar(view: View, position: Int): Snackbar? {
        // No undo offer is made unless the user was at least the configured threshold of items
        // down the feed, so short jumps to the top go without one.
        if (position >= ConfigManager.getConfig().undoScrollToTopThreshold) {
            if (ConfigManager.getConfig().disableUserCommsApi) {
                var accepted = false
                val startTime = System.currentTimeMillis()

                // The 3500 is a duration in milliseconds, since it is not one of the LENGTH_*
                // constants; accepted and startTime are captured so the exit event can report the
                // outcome and the time the snackbar was on screen.
                val undo = Snackbar.make(view, R.string.undo_scroll_to_top_toast_message, 3500).addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                        exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                        exitEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                        exitEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                        // target_id is set to accept only when the continue action ran; a
                        // dismissal by timeout or swipe leaves it unset.
                        if (accepted) {
                            exitEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                        }
                        exitEvent.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
                        exitEvent.submit()
                    }
                })

                // The action scrolls back to the position the user left, not to the top;
                // scrollToTop just forwards its argument to the presenter's scroll.
                undo.setAction(R.string.continue_button) {
                    accepted = true
                    scrollToTop(position)
                    undo.dismiss()
                }
                undo.show()


                // The enter event is submitted after the snackbar is shown and carries the same
                // type, display_style and item_type as the exit event, so the two can be paired.
                val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                event.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                event.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")

                event.submit()

                return undo
            } else {
                // On this path the comms manager shows the message, so the method falls through
                // and returns null even though an offer was made.
                UserCommsManager.show(view.context, "continue_where_you_left_off_snackbar",
                        onAction = { _, _ ->
                            scrollToTop(position)
                        })
            }
        }

        return null
    }

    val isAtTop: Boolean

    val isScrollEnabled: Boolean

    val savedState: Bundle?

    val feedItems: List<FeedItem>?

    val section: Section?

    fun setActive(active: Boolean,  fromActivityLifecycle: Boolean)
    fun scrollToTop(scrollTo: Int)
    fun markBackground()
    fun returnToTopOfFeed(showUndoSnackbar: Boolean = true)
    fun onCreate(savedState: Bundle?)
    fun onDestroy()

    /** Whether the page has content to show yet. */
    val isLoaded: Boolean
        get() = !feedItems.isNullOrEmpty()

    /**
     * The "new generation layout" setting the page was built with; a page built under another
     * setting than the current one is rebuilt. By default a page follows the current setting.
     */
    val nglSetting: Boolean
        get() = FeatureFlags.nglSetting

    /** Shows or hides the page's own header; a page without one ignores this. */
    fun setHeaderVisible(headerVisible: Boolean, animate: Boolean) {}

    /** Whether the page shows the start of its feed. */
    fun isAtFirstPage(): Boolean = isAtTop

    /** Back to the start of the feed, without an offer to return. */
    fun goToFirstPage() = returnToTopOfFeed(false)

    /** The page's state (position in the feed) to restore it from later. */
    fun saveState(): Bundle? = savedState

    /** Loads the page's section again. */
    fun refresh() {
        section?.refreshSection(false, false)
    }
}
