/*
 * Shows one-time hint popovers at home-screen views, with their text taken from the local user
 * comm templates. A single open-popover slot makes a new hint or a carousel page change close the
 * previous one. Each shown hint logs a user_comm enter event, and the caller's onDismissed learns
 * when it closes.
 */
package app.ads2

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.Popover
import flipboard.toolbox.usage.UsageEvent

/**
 * One-time hints that point at a view of the home screen (for example "search for more topics"
 * on the board creator's title). The hint's text is that of its user comm; at most one hint is
 * open at a time, and it closes when the carousel moves to another page.
 */
object TooltipHelper {
    /**
     * The one open hint. It is set when a popover is shown and cleared by the popover's dismiss
     * listener or by a page change.
     */
    private var openTooltip: Popover? = null

    /**
     * Shows the hint [userCommId] pointing at [anchorView]; [onDismissed] runs once it is closed,
     * which is when the hint counts as seen. Nothing is shown without an anchor or a text.
     */
    fun showTooltip(activity: FlipboardActivity, userCommId: String, anchorView: View?, onDismissed: () -> Unit) {
        // Without an anchor, or on a finishing activity, nothing is shown and onDismissed never
        // runs.
        if (anchorView == null || activity.isFinishing) {
            return
        }
        // Text comes from the local templates only, never from the server items; an unknown id or
        // a null title shows nothing.
        val text = UserCommsTemplates.buildUserComms(activity)[userCommId]?.title ?: return
        // Closing the previous hint first keeps at most one open; its own dismiss listener clears
        // the slot.
        openTooltip?.dismiss()
        // Creation waits for the anchor's message queue, so the popover is built after the current
        // work on the anchor's thread finishes.
        anchorView.post {
            val popover = Popover(
                activity, anchorView, Popover.Orientation.VERTICAL,
                hintText = text, useHintStyle = true,
                onDismissListener = {
                    openTooltip = null
                    onDismissed()
                },
            )
            // The popover accepts touches.
            popover.interactive = true
            openTooltip = popover
            popover.show()
            // The enter event is logged once per shown popover, with the user comm id as
            // item_type.
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.tooltip)
                .set(UsageEvent.CommonEventData.item_type, userCommId)
                .submit()
        }
    }

    /** The carousel moved to the page [position]: an open hint no longer points at what is shown. */
    fun onCarouselPageSelected(activity: FlipboardActivity, position: Int) {
        // Dismissing runs the popover's listener, which also clears the slot; clearing it here
        // covers a popover whose listener did not run.
        openTooltip?.dismiss()
        openTooltip = null
    }
}
