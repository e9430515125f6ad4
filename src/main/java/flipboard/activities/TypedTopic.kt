package flipboard.activities

/**
 * Base for topic kinds that carry a type code and a name.
 */
sealed class TypedTopic(val type: Int, val topicName: String)
