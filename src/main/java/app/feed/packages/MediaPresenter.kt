package app.feed.packages

import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import app.ads2.ActionHandler
import flipboard.core.R
import flipboard.gui.FLMediaViewGroup

/**
 * Binds the media of a video row ([R.id.package_item_video_media]): a play badge centred over the
 * picture marks it as a video, and a long press on the media opens the item's menu. [isFullPage]
 * rows and [isOverlay] rows (text laid over the picture) show no badge, since their play control
 * is drawn by the layout.
 */
class MediaPresenter(
    itemView: View,
    private val actionHandler: ActionHandler,
    private val isFullPage: Boolean,
    private val isOverlay: Boolean
) {
    private val mediaGroup: FLMediaViewGroup? = itemView.findViewById(R.id.package_item_video_media)

    fun bind(videoItem: FeedItemCardViewModel) {
        val group = mediaGroup ?: return
        val showBadge = !isFullPage && !isOverlay && !videoItem.images.isNullOrEmpty()
        group.setMediaViewGroupForeground(
            if (showBadge) {
                ContextCompat.getDrawable(group.context, R.drawable.ic_play)?.let { badge ->
                    LayerDrawable(arrayOf(badge)).apply { setLayerGravity(0, Gravity.CENTER) }
                }
            } else {
                null
            }
        )
        val payload = videoItem.item.legacyItem
        group.setOnLongClickListener { view ->
            actionHandler.showItemMenu(payload, view)
            true
        }
    }
}
