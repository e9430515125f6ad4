/*
 * Topic nav item that passes type 2 and the name to TypedTopic.
 */
package flipboard.activities

class TopicNavItemTwo(topicName: String?) : TypedTopic(2, topicName)
