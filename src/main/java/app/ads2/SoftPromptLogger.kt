/*
 * Listens for the end of the soft location prompt and logs one exit event that records whether the
 * positive button was pressed.
 */
package app.ads2

import dialog.TopicSelectionDialog
import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType

class SoftPromptLogger(
    private val source: String,
) : TopicSelectionDialog.Listener {

    override fun onSelectionFinished(
        topicList: List<TopicInfo>,
        userChoices: Set<TopicInfo>,
        positiveButtonClicked: Boolean,
        finishedLoading: Boolean,
    ) {
        // Nothing is logged unless loading finished, so closing early leaves no event.
        if (finishedLoading) {
            val event = UsageEvent.create(EventAction.exit, EventCategory.alert, source).apply {
                set(CommonEventData.type, EventDataType.gps_prompt_soft)
                set(CommonEventData.success, if (positiveButtonClicked) 1 else 0)
            }
            event.submit(doNotAggregate = true)
        }
    }
}
