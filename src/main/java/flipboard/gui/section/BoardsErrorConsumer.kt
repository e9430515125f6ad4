/*
 * Error handler for a magazine source edit: reports an edit usage event with final argument 0,
 * where the success handler passes 1, and shows an error toast.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Consumer
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.feed.text.UiUtils
import ads.reporting.submitEditUsage

internal class BoardsErrorConsumer(private val section: Section?, private val usageSource: String, private val activity: FlipboardActivity?) :
    Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // Each step checks its own null separately, so the error is still consumed when the
        // section, the activity or both are missing.
        if (section != null) submitEditUsage(
            section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, usageSource, 0
        )
        activity?.let { UiUtils.showShortToastRes(it, R.string.edit_magazine_error_message) }
    }
}
