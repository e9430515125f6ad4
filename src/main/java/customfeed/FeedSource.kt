package customfeed

/**
 * A class for defining sources in a feed
 *
 * @property remoteId the remoteId of the source
 * @property title the title of the source
 * @property imageUrl the url of the source image, if available
 * @property sourceType what type of thing is this?
 * @property selected is this selected
 */
open class FeedSource(
    val remoteId: String,
    val title: String,
    val imageUrl: String?,
    val sourceType: FeedSourceType,
    val author: String? = null,
    val metricsDisplay: String? = null,
    selected: Boolean = false,
) {
    /**
     * Selection is the only mutable state, and it takes no part in equals or hashCode.
     */
    private var _selected: Boolean
    val selected: Boolean
        get() = _selected

    init {
        this._selected = selected
    }

    /**
     * Ids match with or without the "auth/" prefix, so "auth/x" equals "x".
     */
    fun matchesRemoteId(remoteIdComparison: String): Boolean {
        return remoteId.withAuthPrefix() == remoteIdComparison.withAuthPrefix()
    }

    fun setSelected(value: Boolean) {
        this._selected = value
    }

    private fun String.withAuthPrefix(): String {
        val prefix = "auth/"
        return if (!startsWith(prefix)) "$prefix$this" else this
    }

    /**
     * Equality compares only prefix-normalised remote ids, so two sources with different titles or
     * types but the same id are equal.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is FeedSource -> this.matchesRemoteId(other.remoteId)

            else -> false
        }
    }

    /**
     * Hashes the prefixed id so that ids equal by the rule above also hash alike.
     */
    override fun hashCode(): Int {
        return remoteId.withAuthPrefix().hashCode()
    }

    companion object {
        fun buildTopicRemoteId(sourceDomain: String): String {
            return "flipboard/topic%2Fs:$sourceDomain"
        }

        fun isTopicRemoteId(id: String?): Boolean {
            // Null ids are never topic ids.
            return id?.startsWith(prefix = "flipboard/topic%2Fs:") ?: false
        }

        fun isRssRemoteId(id: String?): Boolean {
            return id?.startsWith(prefix = "flan/rss") ?: false
        }
    }
}
