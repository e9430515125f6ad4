/*
 * Binds one video row: thumbnail, title, publisher name and avatar, duration and creation time.
 * The click listener is set once in init and reads videoItem, which each bindItem replaces, so a
 * recycled holder reports the item it currently shows. Optional fields hide their views when
 * missing.
 */
package flipboard.activities

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.data.FeedItem2
import app.feed.data.VideoFileItem
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.util.ImageLoader
import app.time.DateFormatter
import app.feed.text.UiUtils

class TvVideoViewHolder(parent: ViewGroup, onClickVideo: (FeedItem2<FeedItem>) -> Unit) :
    BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_item_video, parent, false)) {
    private val mediaView: FLMediaView = itemView.requireViewById(R.id.tv_player_item_video_media)
    private val titleView: TextView = itemView.requireViewById(R.id.tv_player_item_video_title)
    private val durationView: TextView = itemView.requireViewById(R.id.tv_player_item_playback_duration)
    private val publisherView: TextView = itemView.requireViewById(R.id.tv_player_item_video_publisher_name)
    private val avatarView: FLMediaView = itemView.requireViewById(R.id.tv_player_item_video_publisher_avatar)
    private val timestampView: TextView = itemView.requireViewById(R.id.tv_player_item_video_timestamp)

    private lateinit var videoItem: VideoFileItem<FeedItem>

    /**
     * bindItem must run before the row is tapped; reading the lateinit videoItem earlier throws
     * UninitializedPropertyAccessException.
     */
    init {
        itemView.setOnClickListener {
            onClickVideo(videoItem)
        }
    }

    override fun bindItem(item: ListItem) {
        // The cast throws ClassCastException for any other ListItem, so only VideoItem rows may be
        // routed here.
        item as VideoItem
        videoItem = item.videoItem
        val context = itemView.context
        ImageLoader.with(context)
            .load(videoItem.image)
            .into(mediaView)
        titleView.text = videoItem.title
        publisherView.text = videoItem.authorSectionLink?.displayName
        // Duration is treated as seconds: 125 is formatted as "2:05". A null duration hides the
        // view.
        UiUtils.setTextOrHide(durationView, videoItem.duration?.let { DateUtils.formatElapsedTime(it.toLong()) })
        // Visibility is set in both branches because a recycled holder may still show the previous
        // item's avatar state.
        if (videoItem.authorSectionLink?.image != null) {
            avatarView.visibility = View.VISIBLE
            ImageLoader.with(context).circleCrop().load(videoItem.authorSectionLink?.image).into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }
        UiUtils.setTextOrHide(timestampView, videoItem.dateCreated?.let { DateFormatter.formatTimestamp(it, context, false) })
    }
}
