/*
 * Sealed filters, each holding a FilterType; Topic and Extended filters share the open Scoped
 * subclass, while the Message filter also carries a text string.
 */
package customfeed

sealed class FeedSourceFilter(val filter: FilterType) {
    open class ScopedFeedSourceFilter(filter: FilterType) : FeedSourceFilter(filter)

    class TopicFeedSourceFilter(filter: FilterType) : ScopedFeedSourceFilter(filter)

    class MessageFeedSourceFilter(val message: String, filter: FilterType) :
        FeedSourceFilter(filter)

    class DefaultFeedSourceFilter(filter: FilterType) : FeedSourceFilter(filter)

    class ExtendedFeedSourceFilter(filter: FilterType) : ScopedFeedSourceFilter(filter)
}
