/*
 * Extends LinkItem with the kind "post", delegates Authored to the author, and exposes the post
 * fields as getters that read postCore on every access.
 */
package app.feed.data

import com.flipboard.data.models.ValidImage

/**
 * A post: an article with a title, a source and an author. Its post fields are read from the
 * [PostItemCore] it was built with.
 */
open class ValidItem<T>(
    core: FeedItemCore<T>,
    sourceUrl: String,
    openUrl: String,
    val author: AuthorCore,
    val postCore: PostItemCore<T>,
) : LinkItem<T>("post", core, sourceUrl, openUrl), Authored by author {
    val title: String
        get() = postCore.title
    val text: String?
        get() = postCore.text
    val feedUrl: String?
        get() = postCore.feedUrl
    val images: List<ValidImage>
        get() = postCore.images
    /**
     * Null and an empty list stay distinct, exactly as they were passed to PostItemCore.
     */
    val inlineVideos: List<VideoItem<T>>?
        get() = postCore.inlineVideos
}
