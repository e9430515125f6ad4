/*
 * JSON-mapped holder for a click-through string and a list of click-tracking strings.
 */
package flipboard.model

import flipboard.json.JsonObject

class VideoClicks(
    val ClickThrough: String?,
    val ClickTracking: List<String>?
) : JsonObject()
