/*
 * Holds, for each playback event such as start, midpoint or pause, a nullable list of strings.
 */
package flipboard.model

import flipboard.json.JsonObject2

class Tracking(
        val firstQuartile: List<String>?,
        val thirdQuartile: List<String>?,
        val midpoint: List<String>?,
        val start: List<String>?,
        val complete: List<String>?,
        val pause: List<String>?,
        val fullscreen: List<String>?
) : JsonObject2()
