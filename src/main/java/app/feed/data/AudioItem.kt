/*
 * An "audio" feed item that requires a media URL; its title, artist, poster, description and album
 * art may each be null.
 */
package app.feed.data

import com.flipboard.data.models.ValidImage

class AudioItem<T>(
    core: FeedItemCore<T>,
    val author: AuthorCore,
    val mediaUrl: String,
    val title: String?,
    val artist: String?,
    val postedBy: String?,
    val description: String?,
    val albumArtImage: ValidImage?,
) : FeedItem2<T>(type = "audio", core = core),
    Authored by author
