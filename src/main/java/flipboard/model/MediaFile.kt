/*
 * Holds a media file's type and uri, with width and height defaulting to zero.
 */
package flipboard.model

import flipboard.json.JsonObject2

class MediaFile(
	val type: String?,
	val uri: String?,
	val width: Int = 0,
	val height: Int = 0

) : JsonObject2()
