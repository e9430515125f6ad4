package customfeed

/** A custom feed filter: a source kept in or left out of the feed, i.e. a [TopicFeedSource]. */
typealias FilterSource = TopicFeedSource
