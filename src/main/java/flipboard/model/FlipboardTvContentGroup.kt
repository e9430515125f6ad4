package flipboard.model

/**
 * One group of the TV home: either a section whose videos fill a carousel ([remoteId]), or a
 * group of the premium content guide named by its subhead ([topicGroupId]).
 */
data class FlipboardTvContentGroup(
    val remoteId: String? = null,
    val topicGroupId: String? = null,
) {
    /** The content guide subhead that the group's sections are listed under. */
    val subhead: String?
        get() = topicGroupId
}
