/*
 * Holds nearby location topics and a defaultLocations flag.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonObject2
import flipboard.model.TopicInfo

class NearbyLocationResponse(val results: List<TopicInfo>, val defaultLocations: Boolean) : JsonObject2()
