/*
 * RxJava predicate over feed load results that passes only DoneEvent results, dropping every other
 * kind.
 */
package flipboard.gui.section

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate

internal object SectionTypeFilter : Predicate<Section.FeedLoadResult> {
    override fun test(result: Section.FeedLoadResult): Boolean {
        return result is Section.FeedLoadResult.DoneEvent
    }
}
