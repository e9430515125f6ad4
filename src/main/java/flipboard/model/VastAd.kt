/*
 * JSON-mapped ad holding nullable lists of creatives and impression strings.
 */
package flipboard.model

import flipboard.json.JsonObject

class VastAd(
    val Creatives: List<Creative>?,
    val Impression: List<String>?
) : JsonObject()
