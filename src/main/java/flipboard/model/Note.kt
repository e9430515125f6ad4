/*
 * Holds note text and optional FeedSectionLink entries, both null at first.
 */
package flipboard.model

import flipboard.json.JsonObject2

class Note : JsonObject2() {
	var sectionLinks: List<FeedSectionLink>? = null
	var text: String? = null
}
