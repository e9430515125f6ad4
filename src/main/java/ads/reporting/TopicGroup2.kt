/*
 * Mutable holder for one group of the topic picker. The UI edits its lists and expand flags in
 * place.
 */
package ads.reporting

import flipboard.model.TopicInfo

/**
 * A group of the topic picker cloud: topics and magazines under their own headers, each list
 * shown collapsed (a few rows) until the user expands it.
 */
class TopicGroup2(
    val topicGroupTitle: String?,
    val magazineGroupTitle: String?,
    topics: List<TopicInfo> = emptyList(),
    magazines: List<TopicInfo> = emptyList(),
) {
    /**
     * Copied into new lists, so edits here never reach the lists the caller passed in.
     */
    val topics: MutableList<TopicInfo> = topics.toMutableList()
    val magazines: MutableList<TopicInfo> = magazines.toMutableList()
    var expandedTopics = false
    var expandedMagazines = false
}
