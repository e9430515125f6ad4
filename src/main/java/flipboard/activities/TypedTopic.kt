package flipboard.activities

/**
 * Base for topic kinds that carry a type code and a name.
 */
sealed class TypedTopic(val type: Int, val topicName: String?) {
    /** The type code as the login screen's briefing action. */
    val actionType: Int
        get() = type
}
