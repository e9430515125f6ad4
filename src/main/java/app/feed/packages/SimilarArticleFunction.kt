/*
 * Each call casts the stored receiver to SectionFeedPresenter and offers it the item as a similar
 * article; a mistyped receiver throws.
 */
package app.feed.packages

import flipboard.model.FeedItem

/**
 * Bound reference to [SectionFeedPresenter.tryInsertSimilarArticle].
 */
internal class SimilarArticleFunction(private val receiver: Any?) : (FeedItem) -> Unit {
    override fun invoke(item: FeedItem) {
        (receiver as SectionFeedPresenter).tryInsertSimilarArticle(item)
    }
}
