/*
 * Holds FeedSection items in a list that starts empty and whose type excludes null.
 */
package flipboard.model

import flipboard.json.JsonObject2

class MyListResult : JsonObject2() {
	var items: List<FeedSection > = emptyList<FeedSection >()
}
