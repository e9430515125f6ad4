/*
 * Derives display values from a wrapped feed item once, at construction, by testing its runtime
 * kind in a fixed order. Each when takes its first matching branch, so an item matching several
 * kinds gets the value of the earliest one, for example ValidItem before VideoItem. All properties
 * are read-only after init.
 */
package app.feed.packages

import android.text.format.DateUtils
import app.ads2.buildTopicHeader
import app.feed.data.Authored
import app.feed.data.AlbumItem
import app.feed.data.AudioItem
import app.feed.data.FeedItem2
import app.feed.data.ImageFeedItem
import app.feed.data.SectionItem
import app.feed.data.StatusItem
import app.feed.data.ValidItem
import app.feed.data.VideoItem
import app.feed.data.YoutubeItem
import app.math.toDisplayText
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.FeedItemAttribution
import flipboard.model.FeedItem

class FeedItemDisplayModel(val item: FeedItem2<FeedItem>) {
    val image : ValidImage?
    val isCollection: Boolean
    val duration: String?
    val subtitle: CharSequence?
    val sectionLink: ValidSectionLink?
    val sectionImage: ValidImage?
    val slug: String?
    val isHighPriority: Boolean
    val isFlippable: Boolean

    init {
        image = when {
            // Picks the largest image by pixel area: for 100x200 (20000) and 150x150 (22500) it
            // picks 150x150; an empty list gives null.
            item is ValidItem<*> -> item.images?.maxByOrNull { it.width * it.height }
            item is AudioItem<*> -> item.albumArtImage
            item is VideoItem<*> -> item.image
            item is AlbumItem<*> -> item.images.maxByOrNull { it.width * it.height }
            item is ImageFeedItem<*> -> item.image
            item is SectionItem<*> -> item.image
            else -> null
        }
        // True only for video items.
        isCollection = item is VideoItem<*>
        // formatElapsedTime takes seconds: 125 gives "02:05".
        duration = (item as? VideoItem<*> )?.duration?.let { DateUtils.formatElapsedTime(it.toLong()) }
        subtitle = when {
            item is ValidItem<*> -> item.title
            // Joins artist and title as "artist - title", or just one when the other is null; when
            // both are null the result is an empty string.
            item is AudioItem<*> -> listOfNotNull(item.artist, item.title).joinToString(" - ")
            item is VideoItem<*> -> item.title
            item is AlbumItem<*> -> item.title
            item is ImageFeedItem<*> -> item.title
            item is StatusItem<*> -> item.text
            item is SectionItem<*> -> if (item.feedType == "topic") buildTopicHeader(item.title) else item.title
            else -> null
        }
        sectionLink = (item as? Authored)?.authorSectionLink
        sectionImage = (item as? SectionItem<*>)?.authorImage
        slug = when(item) {
            is SectionItem<*> -> item.authorName
            is YoutubeItem<*> -> item.authorName
            is ImageFeedItem<*> -> FeedItemAttribution.getSourceName(item.payload)?.toDisplayText()
            else -> (sectionLink?.title?.toDisplayText() ?: item.displayName?.toDisplayText())
        }
        // Only the exact string "high" counts.
        isHighPriority = item.priority == "high"
        // False unless the item is a SectionItem marked as a storyboard section.
        isFlippable = (item as? SectionItem<*>)?.isStoryboardSection ?: false
    }
}
