/*
 * Starts playback of a feed item by handing fixed options to VideoIntentFactory.startVideo; apart
 * from an optional debug log, nothing else happens here.
 */
package common

import android.content.Context
import app.ads2.VideoIntentFactory
import flipboard.json.toJson
import flipboard.model.FeedItem
import flipboard.util.FlipLog

/**
 * Plays [videoItem] in the player its URL calls for (see [VideoIntentFactory]), from the video
 * player's own list: the new video replaces the one on screen (single top) and keeps the origin and
 * "more videos" sections. A video started by a tap ([fromItemClick]) is logged as viewed;
 * [source] is how playback started (a [flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData]
 * name). With [containDebugPayload] the item's JSON goes to the internal log, for bug reports.
 */
fun startVideoDefault(
    context: Context,
    originSectionId: String?,
    moreVideosSectionId: String?,
    videoItem: FeedItem?,
    navFrom: String,
    fromItemClick: Boolean = false,
    containDebugPayload: Boolean = false,
    source: String? = null,
) {
    // The item is serialized only when the payload is asked for and an item exists, so ordinary
    // starts skip the JSON work.
    if (containDebugPayload && videoItem != null) {
        FlipLog.getInternalLog().d { "Starting video from $navFrom: ${videoItem.toJson()}" }
    }
    // The URL is taken from the item, null with no item; singleTop is always true and usage
    // logging follows fromItemClick alone.
    VideoIntentFactory.startVideo(
        context,
        originSectionId,
        moreVideosSectionId,
        videoItem,
        videoItem?.videoUrl,
        navFrom,
        logUsage = fromItemClick,
        singleTop = true,
        startMethod = source
    )
}
