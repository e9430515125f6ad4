/*
 * Turns search results, board subsections, RSS sources and sections into FeedSource values. The
 * type comes from FeedSourceType.fromSourceTypeAndId, except for RSS sources, which are always
 * RssFeed. Only the section mapper returns null; the others fill gaps with placeholders or empty
 * strings.
 */
package customfeed

import app.ads2.collapseWhitespace
import app.board.BoardSubsectionInfo
import app.board.RssSource
import com.flipboard.networking.flap.data.SearchItemResult
import flipboard.service.Section

/**
 * Maps a [SearchItemResult] to a [FeedSource].
 */
fun SearchItemResult.fromSearchItem(): FeedSource {
    // A missing id or title becomes a placeholder string. The metrics line uses metricsDisplay for
    // magazines and description for profile, rss and feed results, and is otherwise null.
    return FeedSource(
        remoteId = remoteid ?: "Bad RemoteID",
        title = title?.let { it.collapseWhitespace() } ?: "Bad Title",
        imageUrl = imageURL,
        author = author,
        metricsDisplay = when(feedType) {
            "magazine" -> metricsDisplay
            "profile" -> description
            "rss" -> description
            "feed" -> description
            else -> null
        },
        sourceType = FeedSourceType.fromSourceTypeAndId(feedType, remoteid)
    )
}

/**
 * Maps a [BoardSubsectionInfo] to a [FeedSource].
 */
fun BoardSubsectionInfo.fromBoardSource(initiallySelected: Boolean = true): FeedSource {
    val magazineImageUrl: String? = image?.largestUrl

    // displayName serves as the id, so a "topic" target whose name starts with the topic prefix
    // becomes Domain.
    val sourceType = FeedSourceType.fromSourceTypeAndId(target?.feedType, displayName)
    // Domain subtitles drop a leading "S:", so "S:example.com" shows as "example.com"; a missing
    // subtitle becomes empty.
    val boardSubtitle =
        if (sourceType == FeedSourceType.Domain) subtitle.orEmpty().removePrefix("S:") else subtitle.orEmpty()

    return FeedSource(
        remoteId = displayName.orEmpty(),
        title = boardSubtitle.collapseWhitespace(),
        imageUrl = magazineImageUrl,
        selected = initiallySelected,
        sourceType = sourceType
    )
}

/**
 * Maps a [RssSource] to a [FeedSource].
 */
fun RssSource.fromRssSource(): FeedSource {
    val magazineImageUrl: String? = image?.largestUrl

    return FeedSource(
        remoteId = this.remoteId,
        title = this.title,
        imageUrl = magazineImageUrl,
        sourceType = FeedSourceType.RssFeed
    )
}

/**
 * Maps a [flipboard.service.Section] to a [FeedSource], or null when it has no title or
 * no known source type.
 */
fun Section.fromSection(): FeedSource? {
    val remoteId = this.remoteId
    // A section with no display title gives no source.
    val remoteTitle = this.displayTitle?.let { it.collapseWhitespace() } ?: return null
    // The image falls back from the feed item, to the topic image, to the section's own url.
    val imageUrl =
        feedItem?.availableImage?.largestAvailableUrl ?: topicImage2?.largestAvailableUrl
        ?: this.imageUrl
    // Unknown is rejected too, for example feed type "feed" with a non-RSS id.
    val sourceType = FeedSourceType.fromSourceTypeAndId(feedType, remoteId)
        .takeIf { it != FeedSourceType.Unknown }
        ?: return null
    return FeedSource(
        remoteId = remoteId,
        title = remoteTitle,
        imageUrl = imageUrl,
        sourceType = sourceType
    )
}

/** The mappers above in call form, for the repositories and view models. */
object FeedSourceMappers {
    fun fromSearchItem(item: SearchItemResult): FeedSource = item.fromSearchItem()

    fun fromBoardSource(info: BoardSubsectionInfo, initiallySelected: Boolean = true): FeedSource =
        info.fromBoardSource(initiallySelected)

    fun fromRssSource(source: RssSource): FeedSource = source.fromRssSource()

    fun fromSection(section: Section): FeedSource? = section.fromSection()
}
