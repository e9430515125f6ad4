/*
 * Holds an optional service and view; the feed-item variant defaults service to the item's.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

sealed class ViewTarget(val service: String?, val view: View?) {

    class FeedItemViewTarget(val item: FeedItem, service: String? = item.service, view: View?) : ViewTarget(service, view)
}
