/*
 * A titled, identified group of content guide items; sections defaults to an empty list.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonObject2

class ContentGuideGroup(val title: String?, val sections: List<ContentGuideItem> = ArrayList(), val groupid: String?) : JsonObject2()
