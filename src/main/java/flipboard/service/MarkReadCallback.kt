package flipboard.service

import android.util.Log
import flipboard.model.FeedItem
import flipboard.util.FlipLog

/**
 * An Flap result callback for marking a list of items as read. This callback will dequeue the list of items
 * from [FlipboardManager.unreadItems], and continue to dequeue any new items that were added to the list after
 * the current request was sent.
 */
internal class MarkReadCallback(
    private val items: ArrayList<FeedItem>,
    private val manager: FlipboardManager,
    private val section: Section
) : FlapApi2.Callback<Map<String, Any>> {
    override fun onSuccess(obj: Map<String, Any>) {
        // Only the items sent in this request are removed; items queued meanwhile stay in
        // unreadItems.
        for (item in items) {
            manager.unreadItems.remove(item.id)
        }

        // Clear the flag before re-checking, so the follow-up call below is not blocked by it.
        manager.markingAsRead.set(false)
        if (!manager.unreadItems.isEmpty()) {
            // Items added while this request was in flight are sent in a new request.
            manager.markItemRead(section, null)
        }
    }

    override fun onFailure(msg: String) {
        val log = manager.log
        if (log.isEnabled) {
            Log.w(
                if (log === FlipLog.mainLog) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                "failed to mark ${items.size} items as read"
            )
        }
        // Reset on failure too, or later mark-read requests would never start; the items remain
        // unread.
        manager.markingAsRead.set(false)
    }
}
