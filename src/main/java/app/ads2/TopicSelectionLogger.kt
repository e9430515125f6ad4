/*
 * Logs one exit event when the local topic selector finishes loading, recording how many topics
 * were offered and the count in the shared pageNum reference. A confirmation also records how many
 * topics were chosen and the position of the first choice.
 */
package app.ads2

import dialog.TopicSelectionDialog
import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import java.util.concurrent.atomic.AtomicReference

class TopicSelectionLogger(
    private val source: String,
    private val pageNum: AtomicReference<Int?>,
) : TopicSelectionDialog.Listener {

    override fun onSelectionFinished(
        topicList: List<TopicInfo>,
        userChoices: Set<TopicInfo>,
        positiveButtonClicked: Boolean,
        finishedLoading: Boolean,
    ) {
        // If loading never finished, no event is sent.
        if (finishedLoading) {
            val eventTopicChoice = UsageEvent.create(EventAction.exit, EventCategory.general, source).apply {
                set(CommonEventData.type, EventDataType.local_category_selector)
                set(CommonEventData.number_items, topicList.size)
                set(CommonEventData.page_num, pageNum.get())
                // A cancel or dismiss logs success 0 without tap_count or view_count.
                if (positiveButtonClicked) {
                    set(CommonEventData.tap_count, userChoices.size)
                    // Positions follow the Set's iteration order; with topics [A, B, C] and
                    // choices {C}, view_count is 2, and a choice missing from topicList maps to
                    // -1.
                    val chosenIndex = userChoices.map { topicList.indexOf(it) }
                    chosenIndex.firstOrNull()?.let {
                        set(CommonEventData.view_count, it)
                    }
                    set(CommonEventData.success, 1)
                } else {
                    set(CommonEventData.success, 0)
                }
            }
            eventTopicChoice.submit(doNotAggregate = true)
        }
    }
}
