package customfeed

/**
 * A class for defining sources in a feed that are a topic or domain respectively
 *
 * @property filterType the type of domain or topic
 */
class TopicFeedSource(
    remoteId: String,
    title: String,
    imageUrl: String?,
    sourceType: FeedSourceType,
    val filterType: FilterType,
    author: String?,
    metricsDisplay: String?,
    selected: Boolean = false,
) : FeedSource(remoteId, title, imageUrl, sourceType, author, metricsDisplay, selected) {

    /**
     * Copies every field of the source, including its current selection, and adds the filter type.
     */
    constructor(filterType: FilterType, feedSource: FeedSource) : this(
        feedSource.remoteId,
        feedSource.title,
        feedSource.imageUrl,
        feedSource.sourceType,
        filterType,
        feedSource.author,
        feedSource.metricsDisplay,
        feedSource.selected
    )

    /**
     * Two topic sources are equal only if both id and filter type match; a topic source never
     * equals a plain FeedSource, though a plain FeedSource can equal a topic source, so equality
     * is not symmetric.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is TopicFeedSource -> this.matchesRemoteId(other.remoteId) &&
                this.filterType == other.filterType

            else -> false
        }
    }

    /**
     * Adds the filter type's hash to the id hash, so equal objects still hash alike.
     */
    override fun hashCode(): Int =
        super.hashCode() + filterType.hashCode()
}
