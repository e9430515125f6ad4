package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import ads.reporting.TopicGroup2

class TopicPickerList(
    private val adapter: TopicPickerCloud.TopicPickerAdapter,
    maxTopicRowWidth: Int,
    topicRowLayoutResId: Int,
    topicTagViewLayoutResId: Int,
    selectedTopicsHeaderTitle: String?,
    selectedMagazineHeaderTitle: String?
) {
    enum class DisplayState {
        /** Shows the original list of topics, including followed. */
        ORIGINAL_LIST,
        /** Shows the results of a newly-performed topic search. */
        SEARCH_RESULTS,
        /** Hides all items in the list. */
        HIDE_ALL,
        /** Shows only selected items. */
        FOLLOWING_ONLY,
        /** Shows only unselected items. */
        MORE_TO_FOLLOW_ONLY
    }

    private val groups = mutableListOf<TopicGroup2>()
    private val selectedGroup = TopicGroup2(selectedTopicsHeaderTitle, selectedMagazineHeaderTitle)
    val topicsByRemoteId = HashMap<String, TopicInfo>()

    private val originalRows = mutableListOf<Row>()
    // Measured widths, by topic title.
    private val topicWidths = HashMap<String, Int>()

    private val searchRows = mutableListOf<Row>()
    private val searchSelectedTopics = mutableListOf<TopicInfo>()
    private val searchDeselectedTopics = mutableListOf<TopicInfo>()
    private val followingTopicRows = mutableListOf<Row>()
    private val moreToFollowTopicRows = mutableListOf<Row>()
    private val followingMagazineRows = mutableListOf<Row>()
    private val moreToFollowMagazineRows = mutableListOf<Row>()
    private val followingRows = mutableListOf<Row>()
    private val moreToFollowRows = mutableListOf<Row>()

    // Setting the display state refreshes the adapter.
    private var displayState: DisplayState = DisplayState.ORIGINAL_LIST
        set(displayState) {
            // The adapter is refreshed on every assignment, even when the state does not change.
            field = displayState
            adapter.notifyDataSetChanged()
        }
    private var followState: DisplayState = DisplayState.ORIGINAL_LIST

    private val measureView: TopicTagView
    private val availableWidth: Int

    init {
        val inflater = LayoutInflater.from(FlipboardManager.instance.context)

        // The row is inflated only to read its padding and to give the tag's layout params a
        // parent. It is never attached.
        val topicRow = inflater.inflate(topicRowLayoutResId, null) as ViewGroup
        measureView = inflater.inflate(topicTagViewLayoutResId, topicRow, false) as TopicTagView
        availableWidth = maxTopicRowWidth - topicRow.paddingLeft - topicRow.paddingRight
    }

    fun hideAll() {
        displayState = DisplayState.HIDE_ALL
    }

    fun setSelectedItems(topics: List<TopicInfo>, magazines: List<TopicInfo>) {
        selectedGroup.topics.clear()
        selectedGroup.magazines.clear()

        topics.forEach { topicsByRemoteId[it.remoteid] = it }
        // Selections are keyed by remote id, so a topic and a magazine with the same id share one
        // entry, and a repeated id keeps the last one given.
        magazines.forEach { topicsByRemoteId[it.remoteid] = it }

        selectedGroup.topics.addAll(topics)
        selectedGroup.magazines.addAll(magazines)

        rebuildGroupRows(selectedGroup)
    }

    fun addGroup(topicGroup: TopicGroup2) {
        groups.add(topicGroup)

        rebuildGroupRows(topicGroup)
    }

    /** Adds the topics and magazines of the groups that are marked selected to the selection. */
    fun addSelectedFromGroups() {
        for (group in groups) {
            (group.topics + group.magazines).filter { it.isSelected }.forEach { topicsByRemoteId[it.remoteid] = it }
        }
    }

    fun toggleTopicSelection(topic: TopicInfo): Boolean {
        if (topic.isQuasiTopic()) {
            // Quasi-topics are never toggled.
            return false
        }

        if (topicsByRemoteId.containsKey(topic.remoteid)) {
            topicsByRemoteId.remove(topic.remoteid)
            if (displayState == DisplayState.SEARCH_RESULTS) {
                searchSelectedTopics.remove(topic)
                searchDeselectedTopics.add(topic)
            }
            return false
        } else {
            topicsByRemoteId[topic.remoteid] = topic
            if (displayState == DisplayState.SEARCH_RESULTS) {
                searchSelectedTopics.add(topic)
                searchDeselectedTopics.remove(topic)
            }
            return true
        }
    }

    fun commitSelection() {
        // All of the rebuild is skipped when nothing was newly selected in search, so deselections
        // alone do not rebuild rows. Either way the search rows are dropped and the earlier follow
        // state returns.
        if (searchSelectedTopics.isNotEmpty()) {
            val selectedTopics = searchSelectedTopics.filter { it.isTopic() }
            val selectedMagazines = searchSelectedTopics.filter { it.isMagazine() }
            val deselectedTopics = searchDeselectedTopics.filter { it.isTopic() }
            val deselectedMagazines = searchDeselectedTopics.filter { it.isMagazine() }

            if (isFollowingOnlyMode()) {
                selectedTopics.forEach { it.isSelected = true }
                selectedMagazines.forEach { it.isSelected = true }
                // Newly selected items move to the front of the last group, with any matching copy
                // removed first so the item does not show twice. With no group added yet they stay
                // selected without a row.
                groups.lastOrNull()?.apply {
                    selectedTopics.forEach { filter -> topics.firstOrNull { Section.remoteIdsMatch(filter.remoteid, it.remoteid) }?.let { topics.remove(it) } }
                    selectedMagazines.forEach { filter -> magazines.firstOrNull { Section.remoteIdsMatch(filter.remoteid, it.remoteid) }?.let { magazines.remove(it) } }
                    topics.addAll(0, selectedTopics)
                    magazines.addAll(0, selectedMagazines)
                }
                deselectedTopics.forEach { filter ->
                    selectedGroup.topics.firstOrNull { Section.remoteIdsMatch(filter.remoteid, it.remoteid) }?.isSelected = false
                }
                deselectedMagazines.forEach { filter ->
                    selectedGroup.magazines.firstOrNull { Section.remoteIdsMatch(filter.remoteid, it.remoteid) }?.isSelected = false
                }
            } else {
                selectedGroup.topics.addAll(0, selectedTopics)
                selectedGroup.magazines.addAll(0, selectedMagazines)
            }

            // searchRows and the combined followingRows and moreToFollowRows lists are not cleared
            // here. addExpandControls clears and refills the combined lists.
            originalRows.clear()
            followingTopicRows.clear()
            moreToFollowTopicRows.clear()
            followingMagazineRows.clear()
            moreToFollowMagazineRows.clear()

            rebuildGroupRows(selectedGroup)
            // The selected group is rebuilt first, so the other groups are filtered against its
            // updated contents.
            groups.forEach(::rebuildGroupRows)

            searchSelectedTopics.clear()
            searchDeselectedTopics.clear()
        }

        searchRows.clear()
        displayState = followState
    }

    fun showFollowingOnly() {
        displayState = DisplayState.FOLLOWING_ONLY
        followState = DisplayState.FOLLOWING_ONLY
    }

    fun showMoreToFollowOnly() {
        displayState = DisplayState.MORE_TO_FOLLOW_ONLY
        followState = DisplayState.MORE_TO_FOLLOW_ONLY
    }

    fun showSearchResults(searchResults: List<TopicInfo>, topicHeaderTitle: String?, magazineHeaderTitle: String?) {
        // Results already selected by remote id come back marked as selected.
        searchResults.filter { filter ->
            topicsByRemoteId.keys.any { Section.remoteIdsMatch(it, filter.remoteid) }
        }.forEach { it.isSelected = true }

        val topics = searchResults.filter { it.feedType == "topic" }.toMutableList()
        val magazines = searchResults.filter { it.feedType == "magazine" }

        // In following-only modes search topics are packed up to four per row, and otherwise one
        // per row.
        val maxTopicsPerRow = if (isFollowingOnlyMode()) {
            4
        } else {
            1
        }

        searchRows.clear()

        if (topicHeaderTitle != null && topics.isNotEmpty()) {
            searchRows.add(HeaderRow(topicHeaderTitle))
        }
        while (topics.isNotEmpty()) {
            TopicRow().also {
                fillTopicRow(it, topics, maxTopicsPerRow = maxTopicsPerRow)
                searchRows.add(it)
            }
        }

        if (magazineHeaderTitle != null && magazines.isNotEmpty()) {
            searchRows.add(HeaderRow(magazineHeaderTitle))
        }
        magazines.forEach {
            searchRows.add(TopicInfoRow(it))
        }

        displayState = DisplayState.SEARCH_RESULTS
    }

    val visibleRows: MutableList<Row> get() = when (displayState) {
        DisplayState.ORIGINAL_LIST -> originalRows
        DisplayState.SEARCH_RESULTS -> searchRows
        DisplayState.FOLLOWING_ONLY -> followingRows
        DisplayState.MORE_TO_FOLLOW_ONLY -> moreToFollowRows
        DisplayState.HIDE_ALL -> mutableListOf()
    }
    private fun isFollowingOnlyMode() = followState == DisplayState.FOLLOWING_ONLY || followState == DisplayState.MORE_TO_FOLLOW_ONLY

    /**
     * Fill a row with TopicInfos.
     */
    private fun fillTopicRow(topicRow: TopicRow, topicsToAdd: MutableList<TopicInfo>, maxTopicsPerRow: Int): Boolean {
        var added = false
        val toRemove = mutableListOf<TopicInfo>()
        for (t in topicsToAdd) {
            // A null or blank title has nothing to show, so it is removed unplaced.
            if (t.title?.isBlank() != false) {
                toRemove.add(t)
                continue
            }
            val width = measureTopicWidth(t)
            // A topic wider than a whole row can never fit, so it is removed unplaced rather than
            // kept for the next row.
            if (width > availableWidth) {
                // Don't add this one
                toRemove.add(t)
                continue
            }
            val totalWidth = topicRow.width + width
            if (topicRow.topics.size < maxTopicsPerRow && totalWidth <= availableWidth) {
                toRemove.add(t)
                topicRow.topics.add(t)
                topicRow.width = totalWidth
                added = true
            } else {
                // Topics are placed in order. Once one does not fit, the row is closed, even if a
                // later, narrower topic would still fit.
                break
            }
        }
        // Removal waits until the loop ends, because changing the list while iterating it would
        // throw.
        topicsToAdd.removeAll(toRemove)
        return added
    }

    private fun rebuildGroupRows(topicGroup: TopicGroup2) {
        val topics = when (topicGroup) {
            // The selected group is laid out in full. Every other group drops items already
            // selected, matched with Section.remoteIdsMatch rather than string equality.
            selectedGroup -> topicGroup.topics
            else -> topicGroup.topics.filter { t -> selectedGroup.topics.none { s -> Section.remoteIdsMatch(s.remoteid, t.remoteid) } }
        }.toMutableList()

        val magazines = when (topicGroup) {
            selectedGroup -> topicGroup.magazines
            else -> topicGroup.magazines.filter { t -> selectedGroup.magazines.none { s -> Section.remoteIdsMatch(s.remoteid, t.remoteid) } }
        }.toMutableList()

        // In ORIGINAL_LIST (kept by followState, also while search results show) every group,
        // selected or not, appends to the one shared originalRows list, in the order the groups
        // are rebuilt. In the following-only modes the rows split into following and
        // more-to-follow lists.
        val topicRows = when {
            followState == DisplayState.ORIGINAL_LIST -> originalRows
            topicGroup == selectedGroup -> followingTopicRows
            else -> moreToFollowTopicRows
        }
        val magazineRows = when {
            topicGroup == selectedGroup -> followingMagazineRows
            else -> moreToFollowMagazineRows
        }

        // Number of rows added, for notifying the adapter.
        val oldSize = topicRows.size
        var rowHeaders = 0

        val headerStr = topicGroup.topicGroupTitle
        if (headerStr?.isNotBlank() == true) {
            // In following-only mode a group with no topics left gets no header, so an empty
            // section gets no title.
            if (!isFollowingOnlyMode() || topics.isNotEmpty()) {
                topicRows.add(HeaderRow(headerStr))
                rowHeaders += 1
            }
        }
        // Each pass takes at least one topic out of the list, because blank and too-wide titles
        // are dropped. For example, with availableWidth 300 and widths 120, 150
        // and 80, row one holds the first two (270) and row two holds the 80.
        while (topics.isNotEmpty()) {
            val topicRow = TopicRow()
            fillTopicRow(topicRow, topics, maxTopicsPerRow = 4)
            topicRows.add(topicRow)
            rowHeaders += 1
        }

        if (magazines.isNotEmpty()) {
            magazineRows.add(HeaderRow(topicGroup.magazineGroupTitle))
            magazines.forEach {
                magazineRows.add(TopicInfoRow(it))
            }
        }

        // In following-only mode the visible lists are rebuilt by addExpandControls. The row-range
        // insert is sent only for ORIGINAL_LIST, since only there were rows appended to what the
        // adapter already shows.
        if (isFollowingOnlyMode()) {
            addExpandControls(topicGroup)
        } else if (displayState == DisplayState.ORIGINAL_LIST) {
            // Notify the adapter of any rows that it hasn't seen
            adapter.notifyItemRangeInserted(oldSize, rowHeaders)
        }
    }

    private fun measureTopicWidth(topicInfo: TopicInfo): Int {
        // The cache is keyed by title, so two topics with the same text share one measured width.
        var width = topicWidths[topicInfo.title]
        if (width != null) {
            // Recycle previous measurements
            return width
        }
        measureView.setTopicText(topicInfo.title)
        // UNSPECIFIED lets the tag take its natural width, and availableWidth is then compared
        // against that.
        measureView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        width = MarginViewGroup.TextMeasurer.getWidthWithMargins(measureView)
        topicWidths[topicInfo.title] = width
        return width
    }

    class TopicRow : Row {
        val topics = mutableListOf<TopicInfo>()

        override val type = 0

        /** Total measured width of the topics in this row. */
        var width: Int = 0
    }

    class HeaderRow(val title: String?) : Row {
        override val type = 1
    }

    class TopicInfoRow(val topicInfo: TopicInfo) : Row {
        override val type = 2
    }

    fun toggleTopicsExpanded(group: TopicGroup2) {
        group.expandedMagazines = !group.expandedMagazines

        addExpandControls(group)
    }

    fun toggleMagazinesExpanded(group: TopicGroup2) {
        group.expandedTopics = !group.expandedTopics

        addExpandControls(group)
    }

    private fun addExpandControls(topicGroup: TopicGroup2) {
        val controlsRows = if (topicGroup == selectedGroup) followingRows else moreToFollowRows
        val topicRows = if (topicGroup == selectedGroup) followingTopicRows else moreToFollowTopicRows
        val magazineRows = if (topicGroup == selectedGroup) followingMagazineRows else moreToFollowMagazineRows
        // Collapsed groups show at most 5 topic rows and 7 magazine rows. The counts include
        // header rows, since the row lists hold headers too.
        val topicsToShow = if (topicGroup.expandedTopics) {
            topicRows.size
        } else {
            minOf(topicRows.size, 5)
        }
        val magazinesToShow = if (topicGroup.expandedMagazines) {
            magazineRows.size
        } else {
            minOf(magazineRows.size, 7)
        }

        controlsRows.clear()
        controlsRows.addAll(topicRows.subList(0, topicsToShow))
        // If there are more topics, allow the expand icon to show those
        if (topicsToShow < topicRows.size) {
            if (topicGroup == selectedGroup) {
                // The selected group's expand row carries the item count of the group. Other
                // groups pass -1.
                controlsRows.add(ExpandRow(topicGroup.topics.size, "topic", true, topicGroup))
            } else {
                controlsRows.add(ExpandRow(-1, "topic", false, topicGroup))
            }
        } else if (topicsToShow > 5) {
            // This was expanded, so we can show a label
            controlsRows.add(ExpandRow(-1, "topic", false, topicGroup))
        }
        // Now add in the magazine rows after all the topic rows
        controlsRows.addAll(magazineRows.subList(0, magazinesToShow))
        // If there are more magazines, allow the expand icon to show those
        if (magazinesToShow < magazineRows.size) {
            if (topicGroup == selectedGroup) {
                controlsRows.add(ExpandRow(topicGroup.magazines.size, "magazine", true, topicGroup))
            } else {
                controlsRows.add(ExpandRow(-1, "magazine", false, topicGroup))
            }
        } else if (magazinesToShow > 7) {
            // This was expanded, so we can show a label
            controlsRows.add(ExpandRow(-1, "magazine", false, topicGroup))
        }
        // The adapter is refreshed only when this group's list is the one on screen.
        if ((topicGroup == selectedGroup && displayState == DisplayState.FOLLOWING_ONLY)
            || (topicGroup != selectedGroup && displayState == DisplayState.MORE_TO_FOLLOW_ONLY)) {
            adapter.notifyDataSetChanged()
        }
    }

    class ExpandRow(val moreCount: Int, val groupType: String, val following: Boolean, val group: TopicGroup2) : Row {
        fun hasMoreItems(): Boolean {
            return if (groupType == "topic") {
                group.expandedTopics
            } else {
                group.expandedMagazines
            }
        }

        override val type = 3
    }

    interface Row {
        val type: Int
    }

    fun updateMagazineDetails(magazines: List<TopicInfo>) {
        // Here remote ids are matched with plain equality, not Section.remoteIdsMatch.
        magazines.forEach { newInfo ->
            selectedGroup.magazines.firstOrNull { it.remoteid == newInfo.remoteid }?.let {
                // Copy the updated details onto the selected magazine
                it.author = newInfo.author
                it.followers = newInfo.followers
                it.tileImage = newInfo.tileImage
            }
        }

        // Now that the model has magazine details, reload our rows. Magazine rows show only in
        // the following-only modes; in ORIGINAL_LIST the selected group's topic rows are already in
        // originalRows, and a rebuild would append them again.
        if (!isFollowingOnlyMode()) return
        followingTopicRows.clear()
        followingMagazineRows.clear()
        rebuildGroupRows(selectedGroup)
    }
}
