/*
 * Reacts to user events by driving the TocController. A titles-changed request replaces the
 * controller's sections with the user's list and refreshes what is visible. Board, section-update
 * and section-fetch requests reload custom feeds. Any other event is ignored.
 */
package app.drawer

import flipboard.service.BoardRequest
import flipboard.service.SectionFetchRequest
import flipboard.service.SectionUpdateRequest
import flipboard.service.TitlesChangedRequest
import flipboard.service.UserScope
import io.reactivex.rxjava3.functions.Consumer

/*
    Consumer of the events let through by FeedItemTypeFilter
 */
internal class FeedItemConsumer(private val controller: TocController) : Consumer<UserScope> {
    fun handleItem(item: UserScope) {
        when (item) {
            is TitlesChangedRequest -> {
                controller.setSections(item.user.sections, item.titlesChanged)
                controller.refreshVisible(false)
            }

            is BoardRequest, is SectionUpdateRequest, is SectionFetchRequest -> {
                // The flag is true only for a section-fetch request.
                controller.loadCustomFeeds(item is SectionFetchRequest)
            }

            else -> {}
        }
    }

    override fun accept(item: UserScope) {
        handleItem(item)
    }
}
