/*
 * Success handler for saving boards: hands the response to the callback, then reports an edit
 * usage event with final argument 1 and shows a done toast.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Consumer
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.BoardsResponse
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.feed.text.UiUtils
import ads.reporting.submitEditUsage

internal class BoardsSavedConsumer(
    private val callback: (BoardsResponse) -> Unit, private val section: Section?,
    private val usageSource: String, private val activity: FlipboardActivity?
) : Consumer<BoardsResponse> {
    override fun accept(boardsResponse: BoardsResponse) {
        // The callback runs first and always; if it throws, neither the usage event nor the toast
        // is reached.
        callback.invoke(boardsResponse)
        if (section != null) submitEditUsage(
            section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, usageSource, 1
        )
        // A null activity skips only the toast.
        activity?.let { UiUtils.showShortToastRes(it, R.string.done_button) }
    }
}
