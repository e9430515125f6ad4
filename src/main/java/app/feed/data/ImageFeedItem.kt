/*
 * Models an image feed item as a link item with display type "image", delegating Authored to the
 * given author.
 */
package app.feed.data

import com.flipboard.data.models.ValidImage

class ImageFeedItem<T>(
    core: FeedItemCore<T>,
    sourceUrl: String,
    openUrl: String,
    val image: ValidImage,
    val title: String?,
    author: AuthorCore,
    val adMetricValues: TapToExpand?,
) : LinkItem<T>("image", core, sourceUrl, openUrl, null),
    Authored by author
