/*
 * Each call casts the stored receiver to SectionFeedPresenter and tells it muted sources changed;
 * a mistyped receiver throws.
 */
package app.feed.packages

/**
 * Bound reference to [SectionFeedPresenter.notifyMutedSourcesChanged].
 */
internal class MutedSourcesFunction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as SectionFeedPresenter).notifyMutedSourcesChanged()
    }
}
