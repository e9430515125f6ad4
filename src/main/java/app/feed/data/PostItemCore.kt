package app.feed.data

import com.flipboard.data.models.ValidImage

/**
 * The fields of a post (an article) on top of [FeedItemCore]: a post always has a non-blank
 * title; the text, feed url, images and inline videos are optional.
 */
class PostItemCore<T>(
    val title: String,
    val text: String?,
    /**
     * The url of the feed version of the article (its AMP page), when there is one
     */
    val feedUrl: String?,
    val images: List<ValidImage>,
    val inlineVideos: List<VideoItem<T>>?,
)
