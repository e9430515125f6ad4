/*
 * A coroutine body that fills the topic picker and then, if any sections were given, opens the
 * members sheet. Magazine mode passes only the items, while topic mode passes both the topics and
 * the items.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo
import flipboard.service.Section
import kotlinx.coroutines.CoroutineScope

internal class UpdateFollowedItemsCoroutine(
    private val showMagazines: Boolean,
    private val presenter: BoardCustomizePresenter,
    private val items: List<TopicInfo>,
    private val topics: List<TopicInfo>,
    private val sections: List<Section>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (showMagazines) {
            presenter.topicPicker.setMagazines(items)
        } else {
            presenter.topicPicker.setTopics(topics, items)
        }

        if (sections.isNotEmpty()) {
            presenter.showMembersSheet(sections)
        }
    }
}
