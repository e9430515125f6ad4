/*
 * Shows TopicInfo items as tag views and keeps the chosen ones in a set that the adapter owns,
 * reporting each toggle to the optional listener. Binding restores each view's selected state from
 * that set and routes clicks to toggleTopic. toggleTopic enforces the optional maximum before
 * adding a topic. With auto-select-first on, the first bind of position 0 toggles that item
 * exactly once. The setters should run before items are bound.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.core.R
import flipboard.model.TopicInfo

class TopicSelectionAdapter(private val selectionListener: SelectionChangedListener?) :
    ListAdapter<TopicInfo, TopicTagViewHolder>(TopicInfoDiffCallback()) {

    private var maxSelectionCount: Int? = null
    private var limitReachedCallback: ((String) -> Unit)? = null
    private var autoSelectFirst = false
    private var autoSelectDone = false
    /**
     * Insertion-ordered, because mutableSetOf creates a LinkedHashSet, so last() is the most
     * recently added topic still selected.
     */
    private val selectedTopics = mutableSetOf<TopicInfo>()

    /**
     * Returns the same mutable set typed as read-only, so callers see later toggles through it.
     */
    fun getSelectedTopics(): Set<TopicInfo> = selectedTopics

    override fun onBindViewHolder(holder: TopicTagViewHolder, position: Int) {
        val item = getItem(position)
        holder.topicTagView.setTopicText(item.title)
        // Holders are recycled, so the selected state must be re-applied from the set on every
        // bind.
        holder.topicTagView.setSelected(selectedTopics.contains(item))
        holder.topicTagView.setOnClickListener {
            toggleTopic(holder, item)
        }
        if (autoSelectFirst && !autoSelectDone && position == 0) {
            // Set before toggling so that a rebind of position 0 never toggles the first item a
            // second time.
            autoSelectDone = true
            toggleTopic(holder, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicTagViewHolder {
        val lp = LayoutInflater.from(parent.context)
            .inflate(R.layout.simple_topic_tag_view, parent, false) as TopicTagView
        return TopicTagViewHolder(lp)
    }

    fun setMaxSelectionCount(count: Int?) {
        maxSelectionCount = count
    }

    fun setLimitReachedCallback(callback: ((String) -> Unit)?) {
        limitReachedCallback = callback
    }

    fun setAutoSelectFirst(enabled: Boolean) {
        autoSelectFirst = enabled
    }

    private fun toggleTopic(holder: TopicTagViewHolder, topic: TopicInfo) {
        // Example: with a limit of 3 and 3 selected, nextCount is 4 > 3, so tapping an unselected
        // view reports the limit. Tapping a selected view skips this branch, so deselecting works
        // at the limit.
        val nextCount = selectedTopics.size + 1
        // Selecting one more topic would exceed the limit: report it instead of selecting
        if (maxSelectionCount != null && !holder.topicTagView.isSelected && nextCount > maxSelectionCount!!) {
            // The callback receives the title of the newest selected topic.
            limitReachedCallback?.invoke(selectedTopics.last().title)
        } else if (selectedTopics.contains(topic)) {
            selectedTopics.remove(topic)
            holder.topicTagView.isSelected = false
        } else {
            selectedTopics.add(topic)
            holder.topicTagView.isSelected = true
        }
        // Runs after every toggle, including when the limit was hit and nothing changed.
        selectionListener?.onSelectionChanged(selectedTopics)
    }

    fun interface SelectionChangedListener {
        fun onSelectionChanged(selection: Set<TopicInfo>)
    }
}
