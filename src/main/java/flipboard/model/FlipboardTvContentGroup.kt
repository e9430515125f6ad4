package flipboard.model

/**
 * One row group of the TV home screen (config.json FlipboardTvHomeContents): either a section's
 * videos ([remoteId]) or the content guide sections under one subhead ([topicGroupId]).
 */
data class FlipboardTvContentGroup(
    val remoteId: String? = null,
    val topicGroupId: String? = null,
) {
    /** The content guide subhead the group shows: "" for the categories, "Publishers" ... */
    val subhead: String?
        get() = topicGroupId
}
