/*
 * The abstract base for video link items, which all have type "video". Duration defaults to null
 * when a subclass leaves it out.
 */
package app.feed.data

import com.flipboard.data.models.ValidImage

abstract class VideoItem<T>(
    core: FeedItemCore<T>,
    sourceUrl: String,
    openUrl: String,
    val title: String?,
    val description: String?,
    val image: ValidImage?,
    val author: AuthorCore,
    val duration: Long? = null,
) : LinkItem<T>("video", core, sourceUrl, openUrl), Authored by author
