/*
 * A YouTube video item. Its one youtubeUrl serves as both the source and the open URL, and its
 * duration stays null.
 */
package app.feed.data

import com.flipboard.data.models.ValidImage

class YoutubeItem<T>(
    core: FeedItemCore<T>,
    title: String,
    description: String?,
    image: ValidImage?,
    author: AuthorCore,
    youtubeUrl: String,
) : VideoItem<T>(core, youtubeUrl, youtubeUrl, title, description, image, author)
