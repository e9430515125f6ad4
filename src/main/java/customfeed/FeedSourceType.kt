/*
 * Maps a feed type string and an id to a FeedSourceType; an unmatched or null type gives Unknown.
 */
package customfeed

/**
 * The various types of content that we can have as a source.
 */
enum class FeedSourceType {
    Unknown,
    Topic,
    Domain,
    Magazine,
    Profile,
    RssFeed,
    Source;

    companion object {
        fun fromSourceTypeAndId(string: String?, id: String?): FeedSourceType {
            // "feed" is RssFeed only for ids starting with "flan/rss", else Unknown; "topic" is
            // Domain for ids built by buildTopicRemoteId, else Topic.
            return when (string) {
                "source" -> Source
                "profile" -> Profile
                "magazine" -> Magazine
                "rss" -> RssFeed
                "feed" -> if (FeedSource.isRssRemoteId(id)) RssFeed else Unknown
                "topic" -> if (FeedSource.isTopicRemoteId(id)) Domain else Topic
                else -> Unknown
            }
        }
    }
}
