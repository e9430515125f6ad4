/*
 * List item of row type CURRENT_VIDEO_INFO wrapping one VideoItem, which getVideoItem returns
 * unchanged.
 */
package flipboard.activities

import app.feed.data.VideoItem
import flipboard.model.FeedItem

class VideoItemNav(private val videoItem: VideoItem<FeedItem>) :
        ListItem(VideoRowType.CURRENT_VIDEO_INFO) {
    fun getVideoItem(): VideoItem<FeedItem> {
        return videoItem
    }
}
