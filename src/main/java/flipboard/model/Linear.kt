/*
 * Holds a duration string, media files, tracking events and video clicks.
 */
package flipboard.model

import flipboard.json.JsonObject2

class Linear(
	val Duration: String?,
	val MediaFiles: MutableList<MediaFile>?,
	val TrackingEvents: TrackingEvents?,
	val VideoClicks: VideoClicks?
) : JsonObject2()
