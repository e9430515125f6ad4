/*
 * A video item that plays from a file. It adds a required videoUrl and an optional MIME type, and
 * its type stays "video".
 */
package app.feed.data

import com.flipboard.data.models.ValidImage

class VideoFileItem<T>(
    core: FeedItemCore<T>,
    sourceUrl: String,
    openUrl: String,
    title: String?,
    description: String?,
    image: ValidImage?,
    author: AuthorCore,
    duration: Long?,
    val mimeType: String?,
    val videoUrl: String,
) : VideoItem<T>(core, sourceUrl, openUrl, title, description, image, author, duration)
