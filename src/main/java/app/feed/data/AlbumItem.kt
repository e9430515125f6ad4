/*
 * A link item of type "album" with a title, a list of images and an author that supplies its
 * Authored fields.
 */
package app.feed.data

import com.flipboard.data.models.ValidImage

class AlbumItem<T>(
    core: FeedItemCore<T>,
    val author: AuthorCore,
    val title: String,
    val description: String?,
    val images: List<ValidImage>,
    sourceUrl: String,
    openUrl: String,
) : LinkItem<T>("album", core, sourceUrl, openUrl), Authored by author
