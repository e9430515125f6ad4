/*
 * Holds one row of home videos and the section id that those videos come from.
 */
package app.tv.home

import app.feed.data.VideoItem
import flipboard.model.FeedItem
import app.tv.home.TvHomeAdapter.Companion.RowType

class CarouselItem(
    val items: List<VideoItem<FeedItem>>,
    val sectionId: String,
    viewType: RowType,
) : HomeItem(viewType)
