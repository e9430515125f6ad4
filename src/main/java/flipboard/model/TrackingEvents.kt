/*
 * Wraps a nullable list of Tracking records, each holding per-event string lists.
 */
package flipboard.model

import flipboard.json.JsonObject2

class TrackingEvents(val Tracking: List<Tracking>?) : JsonObject2()
