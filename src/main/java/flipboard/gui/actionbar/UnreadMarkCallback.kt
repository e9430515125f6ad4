/*
 * Receives the outcome of a request made for one feed item and writes an info line on success or a
 * warning on failure, each naming the item's id.
 */
package flipboard.gui.actionbar

import android.util.Log

import flipboard.model.FeedItem
import flipboard.service.FlapApi2
import flipboard.util.FlipLog

/**
 * Logs whether marking [item] as unread succeeded or failed.
 */
class UnreadMarkCallback internal constructor(private val item: FeedItem) :
    FlapApi2.Callback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        val log = FlipLog.general
        // Logging happens only while the general FlipLog category is enabled; otherwise both
        // callbacks do nothing.
        if (log.isEnabled()) {
            Log.i(FlipLog.tag(), "successfully mark unread item: ${item.id}")
        }
    }

    override fun onFailure(message: String) {
        val log = FlipLog.general
        if (log.isEnabled()) {
            Log.w(FlipLog.tag(), "failed to mark unread item: ${item.id}")
        }
    }
}
