/*
 * Each call casts the stored receiver to SectionFeedPresenter and returns its neighboring URLs; a
 * mistyped receiver throws.
 */
package app.feed.packages

/**
 * Bound reference to [SectionFeedPresenter.getNeighboringUrls].
 */
internal class NeighboringUrlsGetter(private val receiver: Any?) : () -> List<String> {
    override fun invoke(): List<String> {
        return (receiver as SectionFeedPresenter).getNeighboringUrls()
    }
}
