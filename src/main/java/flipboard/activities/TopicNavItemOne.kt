/*
 * Topic nav item that passes type 1 and the name to TypedTopic.
 */
package flipboard.activities

class TopicNavItemOne(topicName: String?) : TypedTopic(1, topicName)
