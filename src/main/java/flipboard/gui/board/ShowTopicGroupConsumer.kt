/*
 * Shows one topic group in the presenter's picker and, when the section asks for it, marks the
 * group's preselected topics as chosen. It reads a flag written earlier by the step that flattens
 * the groups.
 */
package flipboard.gui.board

import ads.reporting.TopicGroup2
import io.reactivex.rxjava3.functions.Consumer
import flipboard.core.R
import flipboard.model.flapresponse.TopicGroup
import java.util.concurrent.atomic.AtomicReference

internal class ShowTopicGroupConsumer internal constructor(private val presenter: BoardCustomizePresenter, private val singleGroup: AtomicReference<Boolean?>) : Consumer<TopicGroup> {

    override fun accept(topicGroup: TopicGroup) {
        var string: String = presenter.contentView.context.getString(R.string.what_else_do_you_like_about_title, presenter.title)
        // A lone group always gets the generic heading. Otherwise the group's own title wins,
        // falling back to that heading when it is null.
        if (singleGroup.get() != true) {
            string = topicGroup.title ?: string
        }
        val cloud = presenter.topicPicker
        // The root topic is left out of the picker, but the preselection below reads the
        // unfiltered subsections.
        cloud.setTopicPickerGroup(TopicGroup2(string, null, topics = topicGroup.subsections.filter { it.remoteid != presenter.rootTopicId }.toList()))
        if (presenter.section.shouldPreselectTopics()) {
            // Preselected topics of the group start out selected
            val preselected = topicGroup.subsections.filter { it.preselect }
            for (t in preselected) {
                t.isSelected = true
            }
            // Adds to the existing selection instead of replacing it, then refreshes the picker's
            // display.
            presenter.selectedTopics = presenter.selectedTopics + preselected
            presenter.topicPicker.refreshSelectedTopics()
        }
    }
}
