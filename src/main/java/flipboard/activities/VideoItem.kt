/*
 * Wraps a video file item of a feed item as a VIDEO_ITEM list row.
 */
package flipboard.activities

import app.feed.data.VideoFileItem
import flipboard.model.FeedItem

class VideoItem(
    val videoItem: VideoFileItem<FeedItem>
) : ListItem(VideoRowType.VIDEO_ITEM)
