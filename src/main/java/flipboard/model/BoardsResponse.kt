/*
 * Wraps the TocSection results and defaults to an empty list.
 */
package flipboard.model

import flipboard.json.JsonObject2

class BoardsResponse(val results: List<TocSection> = emptyList()) : JsonObject2()
