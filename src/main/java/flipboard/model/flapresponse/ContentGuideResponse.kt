/*
 * Top-level content guide reply, holding the groups that each contain items.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonObject2

class ContentGuideResponse(val groups: List<ContentGuideGroup>) : JsonObject2()
