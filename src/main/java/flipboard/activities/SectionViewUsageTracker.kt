/*
 * The adapter works out its rows from three pieces of state: an optional header, the list of video
 * rows, and a closing row that is always last. setVideos replaces the whole list and redraws
 * everything. addVideo appends one row and sends a single insert notification. Each row's view
 * type is the ordinal of its VideoRowType, and onCreateViewHolder maps that ordinal back to a
 * holder.
 */
package flipboard.activities

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionHandler
import app.feed.data.FeedItem2
import app.feed.data.VideoFileItem
import flipboard.model.FeedItem

/**
 * The rows of the video player's "more videos" list: a header, one row per video (a tap plays it
 * through [onClickVideo], a long press opens its like/flip/share menu through [actionHandler]) and
 * a closing "no more videos" row.
 */
class SectionViewUsageTracker(
    private val actionHandler: ActionHandler,
    private val onClickVideo: (FeedItem2<FeedItem>) -> Unit,
) : RecyclerView.Adapter<BaseItemViewHolder>() {

    private var header: HeaderItem? = null
    private val videos = mutableListOf<VideoItem>()
    /** The video on screen, never listed. */
    private var currentItem: FeedItem? = null

    /**
     * Built again on every read, so the count, view types and binding always match the current
     * header and videos.
     */
    private val rows: List<ListItem>
        get() = listOfNotNull(header) + videos + NoMoreVideosItem()

    /** Lists [videoItems] (those after [current] in the section) under [headerTitle]. */
    fun setVideos(current: FeedItem?, videoItems: List<VideoFileItem<FeedItem>>, headerTitle: String) {
        currentItem = current
        header = HeaderItem(headerTitle)
        videos.clear()
        // The video on screen is filtered out, so it never gets a row.
        videoItems.filter { it.legacyItem != current }.mapTo(videos) { VideoItem(it) }
        notifyDataSetChanged()
    }

    /** Adds a video that a later page of the section brought, unless it is listed or on screen. */
    fun addVideo(videoItem: VideoFileItem<FeedItem>) {
        // Duplicates are detected by comparing legacyItem, so the same story brought twice by
        // paging is listed once.
        if (videoItem.legacyItem == currentItem || videos.any { it.videoItem.legacyItem == videoItem.legacyItem }) {
            return
        }
        // With a header and three videos there are six rows after this add, so rows.size - 2 is 4,
        // the slot just above the closing row.
        videos.add(VideoItem(videoItem))
        // the new row goes in before the closing row
        notifyItemInserted(rows.size - 2)
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemViewHolder {
        return when (VideoRowType.entries[viewType]) {
            VideoRowType.HEADER -> HeaderViewHolder(parent)
            VideoRowType.VIDEO_ITEM -> TvVideoViewHolder(parent, onClickVideo)
            VideoRowType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
            // The rows never hold this type, so this branch is never reached from getItemViewType.
            VideoRowType.CURRENT_VIDEO_INFO -> throw IllegalArgumentException("The more-videos list has no current-video row")
        }
    }

    override fun onBindViewHolder(holder: BaseItemViewHolder, position: Int) {
        val row = rows[position]
        holder.bindItem(row)
        if (row is VideoItem) {
            holder.itemView.setOnLongClickListener { view ->
                actionHandler.showOverflowMenu(row.videoItem.legacyItem, view, showFlip = true, showLike = true, showShare = true)
                true
            }
        }
    }
}
