/*
 * Wraps a nullable mutable list of StoryboardMeta entries named packages.
 */
package flipboard.model

import flipboard.json.JsonObject2

class ListStoryboardsResponse(
	val packages: MutableList<StoryboardMeta>?
) : JsonObject2()
