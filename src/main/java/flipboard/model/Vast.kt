/*
 * JSON-mapped wrapper around a single, possibly absent, VastAd.
 */
package flipboard.model

import flipboard.json.JsonObject

class Vast(
    val Ad: VastAd?
) : JsonObject()
