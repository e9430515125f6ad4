/*
 * Ties a commentary listener's subscription on a feed item to a view's window attachment: it
 * registers on attach and unregisters on detach.
 */
package flipboard.gui.actionbar

import android.view.View

import flipboard.model.FeedItem

class AttachStateListener internal constructor(
    private val item: FeedItem,
    private val listener: CommentaryChangedListener
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        item.addObserver(listener)
    }

    override fun onViewDetachedFromWindow(v: View) {
        item.removeObserver(listener)
    }
}
