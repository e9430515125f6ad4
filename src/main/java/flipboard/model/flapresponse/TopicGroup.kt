/*
 * A titled group of topic subsections; subsections defaults to an empty list.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonObject2
import flipboard.model.TopicInfo

class TopicGroup(val title: String?, val subsections: List<TopicInfo> = emptyList()) : JsonObject2()
