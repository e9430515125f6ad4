/*
 * Holds one optional pin string, null by default.
 */
package flipboard.model

import flipboard.json.JsonObject2

class PinWrapper(val pin: String? = null) : JsonObject2()
